package com.lorrorio.code.android.map;

public final class R
{
	private R()
	{
	}
	public static final class drawable
	{
		private drawable()
		{
		}

		public static int ic_launcher = 2131165294;
	}

	public static final class id
	{
		public static int joulMap = 2131296377;

		private id()
		{
		}
	}

	public static final class layout
	{
		public static int map = 2131427359;
		public static int sidemap = 2131427378;

		private layout()
		{
		}
	}

	public static final class style
	{
		public static int AppBaseTheme = 2131623941;

		public static int AppTheme = 2131623942;

		private style()
		{
		}
	}
}
