package com.qualarel.unity;

@SuppressWarnings( "all" )
public final class R
{
	private R() {}

	public static final class id
	{
		private id() {}

		public static final int native_share_app_icon;
		public static final int native_share_app_name;
		public static final int native_share_grid_view_holder;
		static
		{
			native_share_app_icon = 2131362049;
			native_share_app_name = 2131362050;
			native_share_grid_view_holder = 2131362051;
		}
	}

	public static final class layout
	{
		private layout() {}

		public static final int native_share_custom_dialog_holder;
		public static final int native_share_grid_element;
		public static final int native_share_grid_view;

		static
		{
			native_share_custom_dialog_holder = 2131558484;
			native_share_grid_element = 2131558485;
			native_share_grid_view = 2131558486;
		}
	}

	public static final class style
	{
		private style() {}

		public static final int Theme_NativeShareTransparent = 2131951973;
	}
}
