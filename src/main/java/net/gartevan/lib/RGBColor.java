/*
 * Turns a color written as six hex digits (with or without a leading '#') or as a color name into
 * uppercase hex, keeps its red, green and blue parts as integers, and compares colors in three
 * ways: exact equality, a weighted distance under a fixed threshold, or both colors being dark or
 * both being light. The constructor runs hexColor first and only then extracts the components. The
 * String overloads wrap their argument in a new RGBColor, so the same normalization applies to
 * both sides of a comparison.
 */
package net.gartevan.lib;

public class RGBColor {
	String color;
	int r,g,b;

	public RGBColor(String color) {
		// When hexColor returns null, color stays null and r, g and b keep their default of 0.
		this.color = hexColor(color);
		if (this.color != null) {
			this.r = getRed(this.color);
			this.g = getGreen(this.color);
			this.b = getBlue(this.color);
		}
	}

	public String toCSSColor() {
		// An unparsed color yields null here instead of a bare "#".
		if (color==null) return null;
		return "#"+color;
	}

	public boolean isSimilar(RGBColor other) {
		// Equal components short-circuit the distance formula; other must be non-null, because
		// isSame reads its fields.
		if (isSame(other)) return true;
		// weighted ("redmean") distance, using the truncated mean of both reds
		double mean = (r+other.r)/2;
		// Each squared channel difference is weighted: red by mean/256+2, green by 4, blue by
		// (255-mean)/256+2. Example: FF0000 vs FA0000 gives mean 252, so the sum is about
		// (0.984+2)*25 ≈ 74.6, which is below the threshold, so the colors count as similar.
		return (mean/256.0 + 2.0)*((double)((r-other.r)*(r-other.r))) + 4.0*((double)((g-other.g)*(g-other.g))) + ((255.0 - mean)/256.0 + 2.0)*((double)((b-other.b)*(b-other.b))) < 29491.200000000004;
	}

	public boolean hasSimilarHue(String other) {
		return hasSimilarHue(new RGBColor(other));
	}

	public boolean hasSimilarHue(RGBColor other) {
		if (isSame(other)) return true;
		// The luma is inverted, so white gives 0 and black gives 1; larger values mean darker
		// colors.
		double lumaA = 1 - (0.299*(double)r + 0.587*(double)g + 0.114*(double)b)/255;
		double lumaO = 1 - (0.299*(double)other.r + 0.587*(double)other.g + 0.114*(double)other.b)/255;
		// The two colors match when both are under 0.5 or both are at or above it. Example: white
		// (0) against black (1) gives false.
		return (lumaA < 0.5 && lumaO < 0.5 || lumaA >= 0.5 && lumaO >= 0.5);
	}

	public static String hexColor(String color) {
		// Null, empty or whitespace-only input returns null before any trimming or case change.
		if (color==null || color.trim().isEmpty()) return null;

		// Uppercasing makes both the hex check and the name lookup case-insensitive. Only one
		// leading '#' is removed, so "#red" also resolves as a name.
		color = color.trim().toUpperCase();
		if (color.startsWith("#")) {
			color = color.substring(1);
		}
		// Any other length skips straight to the name lookup.
		if (color.length() == 6) {
			try {
				// The parsed value is thrown away; the call only checks the digits. Six hex digits
				// reach at most 16777215, which fits in an int, so a valid hex string never
				// overflows here.
				Integer.parseInt(color, 16);
				return color;
			} catch (NumberFormatException e) {
				// not a hex value, try the color names
			}
		}

		// Names must match exactly after trimming and uppercasing. Spellings with GRAY and GREY
		// map to the same value, and AQUA and CYAN also share one value.
		switch (color) {
			case "ALICEBLUE": return "F0F8FF";
			case "ANTIQUEWHITE": return "FAEBD7";
			case "AQUAMARINE": return "7FFFD4";
			case "AQUA": return "00FFFF";
			case "AZURE": return "F0FFFF";
			case "BEIGE": return "F5F5DC";
			case "BISQUE": return "FFE4C4";
			case "BLANCHEDALMOND": return "FFEBCD";
			case "BLACK": return "000000";
			case "BLUEVIOLET": return "8A2BE2";
			case "BLUE": return "0000FF";
			case "BROWN": return "A52A2A";
			case "BURLYWOOD": return "DEB887";
			case "CADETBLUE": return "5F9EA0";
			case "CHARTREUSE": return "7FFF00";
			case "CHOCOLATE": return "D2691E";
			case "CORAL": return "FF7F50";
			case "CORNFLOWERBLUE": return "6495ED";
			case "CORNSILK": return "FFF8DC";
			case "CRIMSON": return "DC143C";
			case "CYAN": return "00FFFF";
			case "DARKBLUE": return "00008B";
			case "DARKCYAN": return "008B8B";
			case "DARKGOLDENROD": return "B8860B";
			case "DARKGRAY": return "A9A9A9";
			case "DARKGREY": return "A9A9A9";
			case "DARKGREEN": return "006400";
			case "DARKKHAKI": return "BDB76B";
			case "DARKMAGENTA": return "8B008B";
			case "DARKOLIVEGREEN": return "556B2F";
			case "DARKORANGE": return "FF8C00";
			case "DARKORCHID": return "9932CC";
			case "DARKRED": return "8B0000";
			case "DARKSALMON": return "E9967A";
			case "DARKSEAGREEN": return "8FBC8F";
			case "DARKSLATEBLUE": return "483D8B";
			case "DARKSLATEGRAY": return "2F4F4F";
			case "DARKSLATEGREY": return "2F4F4F";
			case "DARKTURQUOISE": return "00CED1";
			case "DARKVIOLET": return "9400D3";
			case "DEEPPINK": return "FF1493";
			case "DEEPSKYBLUE": return "00BFFF";
			case "DIMGRAY": return "696969";
			case "DIMGREY": return "696969";
			case "DODGERBLUE": return "1E90FF";
			case "FIREBRICK": return "B22222";
			case "FLORALWHITE": return "FFFAF0";
			case "FORESTGREEN": return "228B22";
			case "FUCHSIA": return "FF00FF";
			case "GAINSBORO": return "DCDCDC";
			case "GHOSTWHITE": return "F8F8FF";
			case "GOLD": return "FFD700";
			case "GOLDENROD": return "DAA520";
			case "GRAY": return "808080";
			case "GREY": return "808080";
			case "GREEN": return "008000";
			case "GREENYELLOW": return "ADFF2F";
			case "HONEYDEW": return "F0FFF0";
			case "HOTPINK": return "FF69B4";
			case "INDIANRED": return "CD5C5C";
			case "INDIGO": return "4B0082";
			case "IVORY": return "FFFFF0";
			case "KHAKI": return "F0E68C";
			case "LAVENDERBLUSH": return "FFF0F5";
			case "LAVENDER": return "E6E6FA";
			case "LAWNGREEN": return "7CFC00";
			case "LEMONCHIFFON": return "FFFACD";
			case "LIGHTBLUE": return "ADD8E6";
			case "LIGHTCORAL": return "F08080";
			case "LIGHTCYAN": return "E0FFFF";
			case "LIGHTGOLDENRODYELLOW": return "FAFAD2";
			case "LIGHTGRAY": return "D3D3D3";
			case "LIGHTGREY": return "D3D3D3";
			case "LIGHTGREEN": return "90EE90";
			case "LIGHTPINK": return "FFB6C1";
			case "LIGHTSALMON": return "FFA07A";
			case "LIGHTSEAGREEN": return "20B2AA";
			case "LIGHTSKYBLUE": return "87CEFA";
			case "LIGHTSLATEGRAY": return "778899";
			case "LIGHTSLATEGREY": return "778899";
			case "LIGHTSTEELBLUE": return "B0C4DE";
			case "LIGHTYELLOW": return "FFFFE0";
			case "LIME": return "00FF00";
			case "LIMEGREEN": return "32CD32";
			case "LINEN": return "FAF0E6";
			case "MAGENTA": return "FF00FF";
			case "MAROON": return "800000";
			case "MEDIUMAQUAMARINE": return "66CDAA";
			case "MEDIUMBLUE": return "0000CD";
			case "MEDIUMORCHID": return "BA55D3";
			case "MEDIUMPURPLE": return "9370DB";
			case "MEDIUMSEAGREEN": return "3CB371";
			case "MEDIUMSLATEBLUE": return "7B68EE";
			case "MEDIUMSPRINGGREEN": return "00FA9A";
			case "MEDIUMTURQUOISE": return "48D1CC";
			case "MEDIUMVIOLETRED": return "C71585";
			case "MIDNIGHTBLUE": return "191970";
			case "MINTCREAM": return "F5FFFA";
			case "MISTYROSE": return "FFE4E1";
			case "MOCCASIN": return "FFE4B5";
			case "NAVAJOWHITE": return "FFDEAD";
			case "NAVY": return "000080";
			case "OLDLACE": return "FDF5E6";
			case "OLIVEDRAB": return "6B8E23";
			case "OLIVE": return "808000";
			case "ORANGERED": return "FF4500";
			case "ORANGE": return "FFA500";
			case "ORCHID": return "DA70D6";
			case "PALEGOLDENROD": return "EEE8AA";
			case "PALEGREEN": return "98FB98";
			case "PALETURQUOISE": return "AFEEEE";
			case "PALEVIOLETRED": return "DB7093";
			case "PAPAYAWHIP": return "FFEFD5";
			case "PEACHPUFF": return "FFDAB9";
			case "PERU": return "CD853F";
			case "PINK": return "FFC0CB";
			case "PLUM": return "DDA0DD";
			case "POWDERBLUE": return "B0E0E6";
			case "PURPLE": return "800080";
			case "REBECCAPURPLE": return "663399";
			case "RED": return "FF0000";
			case "ROSYBROWN": return "BC8F8F";
			case "ROYALBLUE": return "4169E1";
			case "SADDLEBROWN": return "8B4513";
			case "SALMON": return "FA8072";
			case "SANDYBROWN": return "F4A460";
			case "SEAGREEN": return "2E8B57";
			case "SEASHELL": return "FFF5EE";
			case "SIENNA": return "A0522D";
			case "SILVER": return "C0C0C0";
			case "SKYBLUE": return "87CEEB";
			case "SLATEBLUE": return "6A5ACD";
			case "SLATEGRAY": return "708090";
			case "SLATEGREY": return "708090";
			case "SNOW": return "FFFAFA";
			case "SPRINGGREEN": return "00FF7F";
			case "STEELBLUE": return "4682B4";
			case "TAN": return "D2B48C";
			case "TEAL": return "008080";
			case "THISTLE": return "D8BFD8";
			case "TOMATO": return "FF6347";
			case "TURQUOISE": return "40E0D0";
			case "VIOLET": return "EE82EE";
			case "WHEAT": return "F5DEB3";
			case "WHITESMOKE": return "F5F5F5";
			case "WHITE": return "FFFFFF";
			case "YELLOWGREEN": return "9ACD32";
			case "YELLOW": return "FFFF00";
		}
		// An unknown name, or a six-character string that does not parse as hex and is not a name,
		// ends here as null.
		return null;
	}

	public String getColor() {
		return color;
	}

	/**
	 * The argument must be normalized hex of at least six characters. A shorter string or non-hex
	 * text throws instead of returning a value. Example: "FF8000" gives red 255.
	 */
	public static int getRed(String color) {
		return Integer.parseInt(color.substring(0, 2),16);
	}

	public static int getGreen(String color) {
		// Characters 2 and 3 form the green byte, so "FF8000" gives 128.
		return Integer.parseInt(color.substring(2, 4),16);
	}

	public static int getBlue(String color) {
		// Characters 4 and 5 form the blue byte, so "FF8000" gives 0.
		return Integer.parseInt(color.substring(4, 6),16);
	}

	public boolean isSimilar(String other) {
		// A null or unrecognized string becomes a color whose components are all 0.
		return isSimilar(new RGBColor(other));
	}

	public boolean isSame(RGBColor other) {
		// Only the components are compared, not the color strings, so two inputs that normalize to
		// the same hex are equal.
		return this.r==other.r && this.g==other.g && this.b==other.b;
	}
}
