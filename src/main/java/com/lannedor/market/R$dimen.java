/*
 * Gives one public static final int per named dimension entry, each a literal compile-time
 * constant that Java copies into the classes using it, so a changed value needs those callers
 * recompiled. There are no methods and no state. The values run from 2131296256 to 2131296315,
 * wholly above those of R$color, whose largest is 2131231042. The lowest value here,
 * done_label_size, and white in R$color differ by exactly 65536.
 */
package com.lannedor.market;

/**
 * This class and R$color both expose plain int, so the compiler accepts a field from one where a
 * value from the other is meant; only the name tells them apart.
 */
public final class R$dimen {
    /**
     * The abs__ entries take 2131296288 to 2131296302 and are listed by name. As a result, the
     * action bar title and subtitle sizes and margins, 2131296291 to 2131296294, appear out of
     * value order.
     */
    public static final int abs__action_bar_default_height = 2131296289;
    public static final int abs__action_bar_icon_vertical_padding = 2131296290;
    public static final int abs__action_bar_subtitle_bottom_margin = 2131296294;
    public static final int abs__action_bar_subtitle_text_size = 2131296292;
    public static final int abs__action_bar_subtitle_top_margin = 2131296293;
    public static final int abs__action_bar_title_text_size = 2131296291;
    public static final int abs__action_button_min_width = 2131296295;
    public static final int abs__config_prefDialogWidth = 2131296288;
    public static final int abs__dialog_min_width_major = 2131296301;
    public static final int abs__dialog_min_width_minor = 2131296302;
    public static final int abs__dropdownitem_icon_width = 2131296298;
    public static final int abs__dropdownitem_text_padding_left = 2131296296;
    public static final int abs__dropdownitem_text_padding_right = 2131296297;
    public static final int abs__search_view_preferred_width = 2131296300;
    public static final int abs__search_view_text_min_width = 2131296299;
    public static final int ampm_label_size = 2131296275;
    public static final int ampm_left_padding = 2131296276;
    public static final int date_picker_component_width = 2131296257;
    public static final int date_picker_header_height = 2131296258;
    public static final int date_picker_header_text_size = 2131296268;
    public static final int date_picker_view_animator_height = 2131296260;
    public static final int day_number_select_circle_radius = 2131296263;
    public static final int day_number_size = 2131296270;
    /**
     * The default_ indicator dimensions run on from 2131296303 to 2131296315, the highest values
     * in this class.
     */
    public static final int default_circle_indicator_radius = 2131296303;
    public static final int default_circle_indicator_stroke_width = 2131296304;
    public static final int default_line_indicator_gap_width = 2131296306;
    public static final int default_line_indicator_line_width = 2131296305;
    public static final int default_line_indicator_stroke_width = 2131296307;
    public static final int default_title_indicator_clip_padding = 2131296308;
    public static final int default_title_indicator_footer_indicator_height = 2131296310;
    public static final int default_title_indicator_footer_indicator_underline_padding = 2131296311;
    public static final int default_title_indicator_footer_line_height = 2131296309;
    public static final int default_title_indicator_footer_padding = 2131296312;
    public static final int default_title_indicator_text_size = 2131296313;
    public static final int default_title_indicator_title_padding = 2131296314;
    public static final int default_title_indicator_top_padding = 2131296315;
    public static final int dialog_height = 2131296282;
    /**
     * done_label_size holds the lowest value, 2131296256. The date, time and layout entries fill
     * the run up to 2131296287, time_label_right_padding.
     */
    public static final int done_label_size = 2131296256;
    public static final int extra_time_label_margin = 2131296274;
    public static final int footer_height = 2131296286;
    public static final int header_height = 2131296278;
    public static final int left_side_width = 2131296283;
    public static final int month_day_label_text_size = 2131296262;
    public static final int month_label_size = 2131296269;
    public static final int month_list_item_header_height = 2131296261;
    public static final int month_list_item_padding = 2131296284;
    public static final int month_list_item_size = 2131296285;
    public static final int month_select_circle_radius = 2131296264;
    /**
     * minimum_margin_sides and minimum_margin_top_bottom sit after the month_ entries, so name
     * order is broken here. The order of declarations has no effect on the values.
     */
    public static final int minimum_margin_sides = 2131296280;
    public static final int minimum_margin_top_bottom = 2131296281;
    public static final int picker_dimen = 2131296279;
    public static final int selected_calendar_layout_height = 2131296259;
    public static final int selected_date_day_size = 2131296266;
    public static final int selected_date_month_size = 2131296267;
    public static final int selected_date_year_size = 2131296265;
    public static final int separator_padding = 2131296277;
    public static final int time_label_right_padding = 2131296287;
    public static final int time_label_size = 2131296273;
    public static final int year_label_height = 2131296271;
    public static final int year_label_text_size = 2131296272;
}
