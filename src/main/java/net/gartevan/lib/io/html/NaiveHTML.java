/*
 * Extends the NaiveXML writer with HTML element names kept as char arrays and one fluent method
 * per element or snippet. Element methods open a tag with caller-supplied attribute strings, and
 * the element must be closed later with back() or backAll(). Methods such as br, hr, css, input,
 * checkbox, radio, refreshMeta and docTypeHTML write complete markup and need no closing. The
 * overrides at the end narrow NaiveXML's return types so chains keep the HTML methods in reach.
 */
package net.gartevan.lib.io.html;

import java.util.Arrays;

import net.gartevan.lib.io.xml.NaiveXML;

public abstract class NaiveHTML<A extends Appendable> extends NaiveXML<A> {

    /**
     * Bare element names for open and opening; unlike br and hr below, they carry no angle
     * brackets.
     */
    private static final char[] paragraph        = new char[]{'p'};
    private static final char[] anchor           = new char[]{'a'};
    private static final char[] table            = new char[]{'t','a','b','l','e'};
    private static final char[] thead            = new char[]{'t','h','e','a','d'};
    private static final char[] tbody            = new char[]{'t','b','o','d','y'};
    private static final char[] td               = new char[]{'t','d'};
    private static final char[] tr               = new char[]{'t','r'};
    private static final char[] th               = new char[]{'t','h'};
    private static final char[] fieldset         = new char[]{'f','i','e','l','d','s','e','t'};
    private static final char[] legend           = new char[]{'l','e','g','e','n','d'};
    private static final char[] ul               = new char[]{'u','l'};
    private static final char[] ol               = new char[]{'o','l'};
    private static final char[] li               = new char[]{'l','i'};
    private static final char[] span             = new char[]{'s','p','a','n'};
    private static final char[] pre              = new char[]{'p','r','e'};
    private static final char[] bold             = new char[]{'b'};
    private static final char[] strong           = new char[]{'s','t','r','o','n','g'};
    private static final char[] form             = new char[]{'f','o','r','m'};
    private static final char[] label            = new char[]{'l','a','b','e','l'};
    private static final char[] div              = new char[]{'d','i','v'};
    private static final char[] nav              = new char[]{'n','a','v'};
    private static final char[] button           = new char[]{'b','u','t','t','o','n'};
    private static final char[] summary          = new char[]{'s','u','m','m','a','r','y'};
    private static final char[] details          = new char[]{'d','e','t','a','i','l','s'};
    private static final char[] aside            = new char[]{'a','s','i','d','e'};
    private static final char[] select           = new char[]{'s','e','l','e','c','t'};
    private static final char[] option           = new char[]{'o','p','t','i','o','n'};
    //Misc content
    private static final char[] html             = new char[]{'h','t','m','l'};
    private static final char[] head             = new char[]{'h','e','a','d'};
    private static final char[] body             = new char[]{'b','o','d','y'};
    private static final char[] title            = new char[]{'t','i','t','l','e'};
    private static final char[] article          = new char[]{'a','r','t','i','c','l','e'};
    private static final char[] section          = new char[]{'s','e','c','t','i','o','n'};
    private static final char[] header           = new char[]{'h','e','a','d','e','r'};
    private static final char[] footer           = new char[]{'f','o','o','t','e','r'};
    private static final char[] textarea         = new char[]{'t','e','x','t','a','r','e','a'};
    //Attributes
    private static final char[] href             = new char[]{' ','h','r','e','f','=','\''};
    private static final char[] targetBlank      = new char[]{' ','t','a','r','g','e','t','=',' ','\'','_','b','l','a','n','k','\''};
    /**
     * Attribute prefixes include the leading space, the name, the equals sign and the opening
     * single quote, so the caller writes the value and then a closing quote.
     */
    private static final char[] nameAttribute    = new char[]{' ','n','a','m','e','=','\''};
    private static final char[] valueAttribute   = new char[]{' ','v','a','l','u','e','=','\''};
    private static final char[] classBody        = new char[]{' ','c','l','a','s','s','=','\'','b','o','d','y','\''};
    private static final char[] classWaiting     = new char[]{' ','c','l','a','s','s','=','\'','w','a','i','t','i','n','g','\''};
    /**
     * Boolean attributes with a leading space and no value.
     */
    private static final char[] selected         = new char[]{' ','s','e','l','e','c','t','e','d'};
    private static final char[] disabled         = new char[]{' ','d','i','s','a','b','l','e','d'};
    //Misc other
    private static final char[] relStylesheet    = new char[]{'<','l','i','n','k',' ','t','y','p','e','=','\'','t','e','x','t','/','c','s','s','\'',' ','r','e','l','=','\'','s','t','y','l','e','s','h','e','e','t','\''};
    private static final char[] docTypeHTML      = new char[]{'<','!','D','O','C','T','Y','P','E',' ','h','t','m','l','>'};
    private static final char[] script           = new char[]{'s','c','r','i','p','t'};
    private static final char[] style            = new char[]{'s','t','y','l','e'};
    //Singular elements
    private static final char[] br               = new char[]{'<','b','r','>'};
    /**
     * br and hr are complete void tags, written directly with no closing call.
     */
    private static final char[] hr               = new char[]{'<','h','r','>'};

    public NaiveHTML(A appendable) {
        super(appendable);
    }

    /*****************
     * Usual content *
     *****************/
    public NaiveHTML<A> p(String... attributes)        { return open( paragraph, attributes); }
    /**
     * Each of these hands its bare tag name and the caller's attribute strings to open and returns
     * this for chaining; the element stays open until a matching back().
     */
    public NaiveHTML<A> header(String... attributes)   { return open( header, attributes); }
    public NaiveHTML<A> footer(String... attributes)   { return open( footer, attributes); }
    public NaiveHTML<A> aside(String... attributes)    { return open( aside, attributes); }
    public NaiveHTML<A> script(String... attributes)   { return open( script, attributes); }
    public NaiveHTML<A> style(String... attributes)    { return open( style, attributes); }
    /**
     * Caller attributes go in through opening first, then the href prefix, the url written without
     * escaping, and the closing quote.
     */
    public NaiveHTML<A> a(String url, String... attributes) {
        opening( anchor, attributes);
        write( href);
        write( url);
        write( '\'');
        // opened ends the start tag, and the anchor still needs back() after its content.
        opened();
        return this;
    }

    /**
     * Table parts are separate calls, so the nesting order, e.g. table, tbody, tr, td, is up to
     * the caller, who closes them in reverse with back().
     */
    public NaiveHTML<A> table(String... attributes)    { return open( table, attributes); }
    public NaiveHTML<A> tbody(String... attributes)    { return open( tbody, attributes); }
    public NaiveHTML<A> thead(String... attributes)    { return open( thead, attributes); }
    public NaiveHTML<A> tr(String... attributes)       { return open( tr, attributes); }
    public NaiveHTML<A> th(String... attributes)       { return open( th, attributes); }
    public NaiveHTML<A> td(String... attributes)       { return open( td, attributes); }

    public NaiveHTML<A> fieldset(String... attributes) { return open( fieldset, attributes); }
    public NaiveHTML<A> legend(String... attributes)   { return open( legend, attributes); }

    public NaiveHTML<A> ul(String... attributes)       { return open( ul, attributes); }
    public NaiveHTML<A> ol(String... attributes)       { return open( ol, attributes); }
    public NaiveHTML<A> li(String... attributes)       { return open( li, attributes); }

    public NaiveHTML<A> span(String... attributes)     { return open( span, attributes); }
    public NaiveHTML<A> pre(String... attributes)      { return open( pre, attributes); }
    public NaiveHTML<A> b(String... attributes)        { return open( bold, attributes); }
    public NaiveHTML<A> strong(String... attributes)   { return open( strong, attributes); }


    /****************
     * Html control *
     ****************/
    public NaiveHTML<A> form(String... attributes)  { return open( form, attributes); }

    /**
     * The name attribute always comes first, followed by each extra attribute after a single
     * space, all written as given.
     */
    public NaiveHTML<A> select(String name, String... attributes) {
        opening( select);
        write( nameAttribute);
        write( name);
        write( '\'');
        for (String attribute : attributes) {
            write( ' ');
            write( attribute);
        }
        opened();

        return this;
    }

    /**
     * Each option carries a value attribute, and selected and disabled are appended as bare flags
     * only when true; like other elements, it stays open until back().
     */
    public NaiveHTML<A> option(String value, boolean selectedFlag, boolean disabledFlag) {
        opening( option);
        write( valueAttribute);
        write( value);
        write( '\'');
        if (selectedFlag) {
            write( selected);
        }
        if (disabledFlag) {
            write( disabled);
        }
        opened();
        return this;
    }

    public NaiveHTML<A> label(String... attributes)      { return open( label, attributes); }

    public NaiveHTML<A> div(String... attributes)        { return open( div, attributes); }
    public NaiveHTML<A> nav(String... attributes)        { return open( nav, attributes); }
    public NaiveHTML<A> button(String... attributes)     { return open( button, attributes); }

    /**
     * The level is a char appended to 'h', so h('2') opens an h2, and a new name array is built on
     * each call.
     */
    public NaiveHTML<A> h(char level, String... attributes) { return open( new char[]{'h',level}, attributes); }

    /**
     * When isOpen is true, attributes is copied one slot longer with "open" appended, leaving the
     * caller's array untouched, e.g. {"id='x'"} becomes {"id='x'", "open"}; false opens the
     * element collapsed, as HTMLogHandler uses for stack traces.
     */
    public NaiveHTML<A> details(boolean isOpen, String... attributes) {
        if (isOpen) {
            int initialLength = attributes.length;
            attributes = Arrays.copyOf(attributes, 1 + initialLength);
            attributes[initialLength] = "open";
        }
        open( details, attributes);
        return this;
    }

    public NaiveHTML<A> summary(String... attributes)    { return open( summary, attributes); }



    /*********************
     * Content structure *
     *********************/
    public NaiveHTML<A> html(String... attributes) { return open( html, attributes); }
    /**
     * Like the element methods above, html and head return open's result directly.
     */
    public NaiveHTML<A> head(String... attributes) { return open( head, attributes); }

    /**
     * Opens a section with the caller attributes followed by class='body'.
     */
    public NaiveHTML<A> content(String... attributes) {
        opening( section, attributes);
        write( classBody);
        opened();
        return this;
    }

    /**
     * Same as content but with class waiting and no caller attributes.
     */
    public NaiveHTML<A> waiting() {
        opening(section);
        write(classWaiting);
        opened();
        return this;
    }

    /**
     * Writes a complete stylesheet link that loads the Lato web font from a public font service;
     * no closing call is needed.
     */
    public NaiveHTML<A> importLato() {
        write( "<link rel='stylesheet' type='text/css' href='https://fonts.googleapis.com/css?family=Lato:400,100,300,500,700'>");
        return this;
    }

    /**
     * Writes a whole link tag: the rel and type prefix, href with the url, each extra attribute
     * after a space, then >.
     */
    public NaiveHTML<A> css(String url, String... attributes) {
        write( relStylesheet);
        write( href);
        write( url);
        write( '\'');
        for (String attribute : attributes) {
            write( ' ');
            write( attribute);
        }
        write( '>');
        return this;
    }

    /**
     * title, body, article and section call open and then return this themselves; the effect
     * matches the one-line element methods.
     */
    public NaiveHTML<A> title(String... attributes) {
        open( title, attributes);
        return this;
    }

    public NaiveHTML<A> body(String... attributes) {
        open( body, attributes);
        return this;
    }

    /**
     * Writes a self-closed meta tag asking the browser to reload the page every secondsInterval
     * seconds, e.g. 30 gives content='30'.
     */
    public NaiveHTML<A> refreshMeta(int secondsInterval) {
        write( "<meta http-equiv='refresh' content='"+secondsInterval+"' />");
        return this;
    }

    public NaiveHTML<A> article(String... attributes) {
        open( article, attributes);
        return this;
    }

    public NaiveHTML<A> section(String... attributes) {
        open( section, attributes);
        return this;
    }

    /**********************
     * Content directives *
     **********************/
    public NaiveHTML<A> checkbox(String name, String value, boolean checked) {
        // Uses double-quoted attributes, unlike the single-quoted element helpers, and writes name
        // and value without escaping.
        write("<input type=\"checkbox\" name=\"").write(name).write("\" value=\"").write(value).write("\"");
        if (checked) write(" checked");
        write("/>");
        return this;
    }

    public NaiveHTML<A> radio(String name, String value, boolean checked) {
        write("<input type=\"radio\" name=\"").write(name).write("\" value=\"").write(value).write("\"");
        if (checked) write(" checked");
        write("/>");
        return this;
    }

    /**
     * Builds the tag piecewise, with the quote opened before name closed after the optional value:
     * input("q", "text", null, null, false) gives <input type="text" name="q"/>, and a value "v"
     * adds value="v" inside the same quoting.
     */
    public NaiveHTML<A> input( String name, String type, String value, String placeholder, boolean disabled) {
        write("<input type=\"").write( type).write("\" name=\"").write(name);
        //value
        if (value != null) write("\" value=\"").write(value);
        write("\"");
        //placeholder
        if (placeholder != null) {
            write(" placeholder=\"").write(placeholder).write("\"");
        }
        if (disabled) write(" disabled");
        //end input
        write("/>");
        return this;
    }

    /**
     * Like the other elements, textarea stays open so its text can be written before back().
     */
    public NaiveHTML<A> textarea( String... attributes) {
        open( textarea, attributes);
        return this;
    }

    /**************
     * Stand-alon *
     **************/
    public NaiveHTML<A> docTypeHTML() {
        // The doctype declaration belongs before html().
        write( docTypeHTML);
        return this;
    }

    /**
     * Being complete tags, br and hr can follow back() directly, as in
     * span().write(...).back().br().
     */
    public NaiveHTML<A> br() {
        write( br);
        return this;
    }

    public NaiveHTML<A> hr() {
        write( hr);
        return this;
    }


    /*********
     * To XML
     *********/
    @Override public NaiveHTML<A> opening( char[] name, String... attributes) {
        // These overrides return this typed as NaiveHTML, so fluent chains can continue with HTML
        // methods after XML calls.
        super.opening(name, attributes);
        return this;
    }
    @Override public NaiveHTML<A> open( char[] name, String... attributes) {
        super.open(name, attributes);
        return this;
    }
    @Override public NaiveHTML<A> back() {
        super.back();
        return this;
    }
    @Override public NaiveHTML<A> backAll() {
        super.backAll();
        return this;
    }
    @Override public NaiveHTML<A> write(String string) {
        super.write(string);
        return this;
    }

    /**
     * Unlike the other overrides, its declared return type stays NaiveXML<A>, so a chain
     * continuing after it sees only NaiveXML methods.
     */
    @Override public NaiveXML<A> write( char[] chars) {
        super.write(chars);
        return this;
    }
    @Override public NaiveHTML<A> write(double d) {
        super.write(d);
        return this;
    }
    @Override public NaiveHTML<A> write(char c) {
        super.write(c);
        return this;
    }
    @Override public NaiveHTML<A> write(long l) {
        super.write(l);
        return this;
    }
    @Override public NaiveHTML<A> write(int i) {
        super.write(i);
        return this;
    }

}
