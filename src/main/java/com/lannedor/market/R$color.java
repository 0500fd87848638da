/*
 * Holds one public int constant per named color entry, grouped by name prefix, so other code can
 * use these numbers by name instead of writing literals. Nothing here computes anything: every
 * field is a static final int set to a literal. That makes each field a compile-time constant,
 * which Java copies into any class that reads it. Because of that copying, a changed number
 * reaches a caller only after the caller is recompiled. The class keeps no state and has no
 * methods, so there is no call order to respect.
 */
package com.lannedor.market;

/**
 * Declared final with no constructor, so Java supplies a public no-argument one, and an instance
 * would carry nothing because every member is static. Fields are listed by name rather than by
 * value, so the numbers jump about down the file. The first six abs__ entries, for example, run
 * 2131230733, 2131230734, 2131230737, 2131230738, 2131230735, 2131230736.
 */
public final class R$color {
    /**
     * The abs__ holo entries come in _dark/_light pairs whose values sit next to each other, here
     * 2131230733 and 2131230734. The two abs__ primary_text pairs below take 2131231034 to
     * 2131231037 instead, far above the rest of their prefix. A shared prefix therefore says
     * nothing about where a value lies.
     */
    public static final int abs__background_holo_dark = 2131230733;
    public static final int abs__background_holo_light = 2131230734;
    public static final int abs__bright_foreground_disabled_holo_dark = 2131230737;
    public static final int abs__bright_foreground_disabled_holo_light = 2131230738;
    public static final int abs__bright_foreground_holo_dark = 2131230735;
    public static final int abs__bright_foreground_holo_light = 2131230736;
    public static final int abs__primary_text_disable_only_holo_dark = 2131231034;
    public static final int abs__primary_text_disable_only_holo_light = 2131231035;
    public static final int abs__primary_text_holo_dark = 2131231036;
    public static final int abs__primary_text_holo_light = 2131231037;
    /**
     * The lowest run of values, 2131230720 to 2131230732, mixes unrelated names from across the
     * list. It holds white, circle_background, line_background, both done_text_color_ variants,
     * blue, darker_blue, the date-picker and calendar names, ampm_text_color, numbers_text_color
     * and transparent_black.
     */
    public static final int ampm_text_color = 2131230730;
    /**
     * bg1 to bg3 and the color1, color2 and color3 entries fill an unbroken run from 2131230757 to
     * 2131230768. That run ends one below the first dark_ value, dark_home_bg at 2131230769.
     */
    public static final int bg1 = 2131230757;
    public static final int bg2 = 2131230758;
    public static final int bg3 = 2131230759;
    public static final int blue = 2131230725;
    public static final int calendar_header = 2131230728;
    public static final int circle_background = 2131230721;
    /**
     * Inside the color1 group, value order differs from name order: color1light is 2131230760,
     * below color1dark at 2131230761. color1light_trans (2131230763) is also below
     * color1dark_trans (2131230764).
     */
    public static final int color1dark = 2131230761;
    public static final int color1dark2 = 2131230762;
    public static final int color1dark_trans = 2131230764;
    public static final int color1light = 2131230760;
    public static final int color1light_trans = 2131230763;
    public static final int color2 = 2131230766;
    public static final int color2dark = 2131230767;
    public static final int color2light = 2131230765;
    public static final int color3 = 2131230768;
    /**
     * The dark_ entries fill 2131230769 to 2131230834, 66 values for 66 fields. The light_, mixed_
     * and pink_ families repeat the same suffixes in blocks that follow, each starting 66 higher:
     * dark_home_bg 2131230769, light_home_bg 2131230835, mixed_home_bg 2131230901, pink_home_bg
     * 2131230967. Nothing in the class ties these numbers together, so any arithmetic between them
     * holds only while the literals keep this spacing.
     */
    public static final int dark_ab_foreground_color = 2131230774;
    /**
     * The _ab_icon_color entry is listed after _ab_foreground_color, yet it holds the value one
     * lower, 2131230773 against 2131230774. The same holds in the light_, mixed_ and pink_
     * families.
     */
    public static final int dark_ab_icon_color = 2131230773;
    public static final int dark_appgallery_bg = 2131230822;
    public static final int dark_appgrid_bg = 2131230817;
    public static final int dark_appgrid_discount_bg = 2131230818;
    public static final int dark_appgrid_discount_text = 2131230819;
    public static final int dark_appgrid_name = 2131230814;
    public static final int dark_appgrid_price = 2131230815;
    public static final int dark_appgrid_price_discount = 2131230816;
    public static final int dark_appmaininfo_bg = 2131230800;
    public static final int dark_appmaininfo_discount_bgcolor = 2131230805;
    public static final int dark_appmaininfo_discount_textcolor = 2131230804;
    public static final int dark_appmaininfo_textcolor1 = 2131230801;
    public static final int dark_appmaininfo_textcolor2 = 2131230802;
    public static final int dark_appmaininfo_textcolor3 = 2131230803;
    /**
     * Within a family, a suffix keeps the same offset from that family's home_bg. dark_appslide_bg
     * is 2131230775, six above 2131230769. light_appslide_bg is 2131230841, six above 2131230835,
     * and mixed_appslide_bg is 2131230907, six above 2131230901.
     */
    public static final int dark_appslide_bg = 2131230775;
    public static final int dark_appslide_cat_bg = 2131230780;
    public static final int dark_appslide_cat_text = 2131230781;
    public static final int dark_appslide_discount_bg = 2131230820;
    public static final int dark_appslide_discount_text = 2131230821;
    public static final int dark_appslide_head_bg = 2131230782;
    public static final int dark_appslide_head_text = 2131230783;
    public static final int dark_appslide_item_price = 2131230777;
    public static final int dark_appslide_item_price_discount = 2131230779;
    public static final int dark_appslide_item_price_free = 2131230778;
    public static final int dark_appslide_item_title = 2131230776;
    /**
     * dark_background_color is 58 above dark_home_bg (2131230827 minus 2131230769).
     * pink_background_color has the same offset (2131231025 minus 2131230967). The offsets match
     * across families only up to button_main_end, because the pink_ block has one extra entry
     * after it.
     */
    public static final int dark_background_color = 2131230827;
    public static final int dark_background_color2 = 2131230828;
    /**
     * _end is listed above _start, yet _start holds the lower value, 2131230829 against
     * 2131230830. The other three families follow the same pattern.
     */
    public static final int dark_button_main_end = 2131230830;
    public static final int dark_button_main_start = 2131230829;
    public static final int dark_commentview_bg = 2131230809;
    public static final int dark_commentview_rate_bg = 2131230810;
    public static final int dark_commentview_rate_text = 2131230811;
    public static final int dark_desc_changes_bg = 2131230823;
    public static final int dark_divider = 2131230771;
    /**
     * home_bg, home_divider and divider hold the three lowest values of the dark_ block,
     * 2131230769 to 2131230771, even though their names place them in the middle of the list.
     */
    public static final int dark_home_bg = 2131230769;
    public static final int dark_home_divider = 2131230770;
    public static final int dark_imagetab_colorNormal = 2131230798;
    public static final int dark_imagetab_colorSelected = 2131230799;
    public static final int dark_list_row_even_bg = 2131230806;
    public static final int dark_list_row_more = 2131230808;
    public static final int dark_list_row_odd_bg = 2131230807;
    public static final int dark_more = 2131230831;
    public static final int dark_progress_indeterminate = 2131230832;
    public static final int dark_ratingbar_empty = 2131230833;
    public static final int dark_ratingbar_full = 2131230834;
    public static final int dark_related_appslide_bg = 2131230784;
    public static final int dark_related_appslide_cat_bg = 2131230789;
    public static final int dark_related_appslide_cat_text = 2131230790;
    public static final int dark_related_appslide_head_bg = 2131230791;
    public static final int dark_related_appslide_head_text = 2131230792;
    public static final int dark_related_appslide_item_price = 2131230786;
    public static final int dark_related_appslide_item_price_discount = 2131230788;
    public static final int dark_related_appslide_item_price_free = 2131230787;
    public static final int dark_related_appslide_item_title = 2131230785;
    public static final int dark_search_list_discount_bg = 2131230813;
    public static final int dark_search_list_discount_text = 2131230812;
    public static final int dark_slideshow_footer_bg = 2131230772;
    public static final int dark_tab_bottom = 2131230794;
    public static final int dark_tab_text = 2131230797;
    public static final int dark_tab_top = 2131230793;
    public static final int dark_tab_trans_bottom = 2131230796;
    public static final int dark_tab_trans_top = 2131230795;
    public static final int dark_textview_color = 2131230824;
    public static final int dark_textview_color2 = 2131230826;
    public static final int dark_textview_invert_color = 2131230825;
    /**
     * darker_blue sorts among the dark_ names but its value, 2131230726, belongs to the low run
     * near blue (2131230725), not to the dark_ block.
     */
    public static final int darker_blue = 2131230726;
    /**
     * date_picker_selector, date_picker_year_selector and done_text_color hold 2131231038 to
     * 2131231040, above every themed entry. done_text_color_normal and done_text_color_disabled
     * hold 2131230723 and 2131230724, so names sharing a stem can sit far apart in value.
     */
    public static final int date_picker_selector = 2131231038;
    public static final int date_picker_text_normal = 2131230727;
    public static final int date_picker_view_animator = 2131230729;
    public static final int date_picker_year_selector = 2131231039;
    /**
     * The default_ indicator colors run without gaps from 2131230747 to 2131230755. They come
     * after the vpi__ holo pairs (2131230739 to 2131230746) and just before transparent
     * (2131230756).
     */
    public static final int default_circle_indicator_fill_color = 2131230747;
    public static final int default_circle_indicator_page_color = 2131230748;
    public static final int default_circle_indicator_stroke_color = 2131230749;
    public static final int default_line_indicator_selected_color = 2131230750;
    public static final int default_line_indicator_unselected_color = 2131230751;
    public static final int default_title_indicator_footer_color = 2131230752;
    public static final int default_title_indicator_selected_color = 2131230753;
    public static final int default_title_indicator_text_color = 2131230754;
    public static final int default_underline_indicator_selected_color = 2131230755;
    public static final int done_text_color = 2131231040;
    public static final int done_text_color_disabled = 2131230724;
    public static final int done_text_color_normal = 2131230723;
    /**
     * The light_ block fills 2131230835 to 2131230900. Each light_ value is the dark_ value with
     * the same suffix plus 66, for example light_divider 2131230837 against dark_divider
     * 2131230771.
     */
    public static final int light_ab_foreground_color = 2131230840;
    public static final int light_ab_icon_color = 2131230839;
    public static final int light_appgallery_bg = 2131230888;
    public static final int light_appgrid_bg = 2131230883;
    public static final int light_appgrid_discount_bg = 2131230884;
    public static final int light_appgrid_discount_text = 2131230885;
    public static final int light_appgrid_name = 2131230880;
    public static final int light_appgrid_price = 2131230881;
    public static final int light_appgrid_price_discount = 2131230882;
    public static final int light_appmaininfo_bg = 2131230866;
    public static final int light_appmaininfo_discount_bgcolor = 2131230871;
    public static final int light_appmaininfo_discount_textcolor = 2131230870;
    public static final int light_appmaininfo_textcolor1 = 2131230867;
    public static final int light_appmaininfo_textcolor2 = 2131230868;
    public static final int light_appmaininfo_textcolor3 = 2131230869;
    public static final int light_appslide_bg = 2131230841;
    public static final int light_appslide_cat_bg = 2131230846;
    public static final int light_appslide_cat_text = 2131230847;
    public static final int light_appslide_discount_bg = 2131230886;
    public static final int light_appslide_discount_text = 2131230887;
    public static final int light_appslide_head_bg = 2131230848;
    public static final int light_appslide_head_text = 2131230849;
    public static final int light_appslide_item_price = 2131230843;
    public static final int light_appslide_item_price_discount = 2131230845;
    public static final int light_appslide_item_price_free = 2131230844;
    public static final int light_appslide_item_title = 2131230842;
    public static final int light_background_color = 2131230893;
    public static final int light_background_color2 = 2131230894;
    public static final int light_button_main_end = 2131230896;
    public static final int light_button_main_start = 2131230895;
    public static final int light_commentview_bg = 2131230875;
    public static final int light_commentview_rate_bg = 2131230876;
    public static final int light_commentview_rate_text = 2131230877;
    public static final int light_desc_changes_bg = 2131230889;
    public static final int light_divider = 2131230837;
    public static final int light_home_bg = 2131230835;
    public static final int light_home_divider = 2131230836;
    public static final int light_imagetab_colorNormal = 2131230864;
    public static final int light_imagetab_colorSelected = 2131230865;
    public static final int light_list_row_even_bg = 2131230872;
    public static final int light_list_row_more = 2131230874;
    public static final int light_list_row_odd_bg = 2131230873;
    public static final int light_more = 2131230897;
    public static final int light_progress_indeterminate = 2131230898;
    public static final int light_ratingbar_empty = 2131230899;
    public static final int light_ratingbar_full = 2131230900;
    public static final int light_related_appslide_bg = 2131230850;
    public static final int light_related_appslide_cat_bg = 2131230855;
    public static final int light_related_appslide_cat_text = 2131230856;
    public static final int light_related_appslide_head_bg = 2131230857;
    public static final int light_related_appslide_head_text = 2131230858;
    public static final int light_related_appslide_item_price = 2131230852;
    public static final int light_related_appslide_item_price_discount = 2131230854;
    public static final int light_related_appslide_item_price_free = 2131230853;
    public static final int light_related_appslide_item_title = 2131230851;
    public static final int light_search_list_discount_bg = 2131230879;
    public static final int light_search_list_discount_text = 2131230878;
    public static final int light_slideshow_footer_bg = 2131230838;
    public static final int light_tab_bottom = 2131230860;
    public static final int light_tab_text = 2131230863;
    public static final int light_tab_top = 2131230859;
    public static final int light_tab_trans_bottom = 2131230862;
    public static final int light_tab_trans_top = 2131230861;
    public static final int light_textview_color = 2131230890;
    public static final int light_textview_color2 = 2131230892;
    public static final int light_textview_invert_color = 2131230891;
    /**
     * line_background sits in the low run at 2131230722, next to circle_background (2131230721),
     * not near any other background name.
     */
    public static final int line_background = 2131230722;
    /**
     * The mixed_ block fills 2131230901 to 2131230966 and has the same 66 suffixes as dark_ and
     * light_. mixed_ratingbar_full, at 2131230966, is 132 above dark_ratingbar_full.
     */
    public static final int mixed_ab_foreground_color = 2131230906;
    public static final int mixed_ab_icon_color = 2131230905;
    public static final int mixed_appgallery_bg = 2131230954;
    public static final int mixed_appgrid_bg = 2131230949;
    public static final int mixed_appgrid_discount_bg = 2131230950;
    public static final int mixed_appgrid_discount_text = 2131230951;
    public static final int mixed_appgrid_name = 2131230946;
    public static final int mixed_appgrid_price = 2131230947;
    public static final int mixed_appgrid_price_discount = 2131230948;
    public static final int mixed_appmaininfo_bg = 2131230932;
    public static final int mixed_appmaininfo_discount_bgcolor = 2131230937;
    public static final int mixed_appmaininfo_discount_textcolor = 2131230936;
    public static final int mixed_appmaininfo_textcolor1 = 2131230933;
    public static final int mixed_appmaininfo_textcolor2 = 2131230934;
    public static final int mixed_appmaininfo_textcolor3 = 2131230935;
    public static final int mixed_appslide_bg = 2131230907;
    public static final int mixed_appslide_cat_bg = 2131230912;
    public static final int mixed_appslide_cat_text = 2131230913;
    public static final int mixed_appslide_discount_bg = 2131230952;
    public static final int mixed_appslide_discount_text = 2131230953;
    public static final int mixed_appslide_head_bg = 2131230914;
    public static final int mixed_appslide_head_text = 2131230915;
    public static final int mixed_appslide_item_price = 2131230909;
    public static final int mixed_appslide_item_price_discount = 2131230911;
    public static final int mixed_appslide_item_price_free = 2131230910;
    public static final int mixed_appslide_item_title = 2131230908;
    public static final int mixed_background_color = 2131230959;
    public static final int mixed_background_color2 = 2131230960;
    public static final int mixed_button_main_end = 2131230962;
    public static final int mixed_button_main_start = 2131230961;
    public static final int mixed_commentview_bg = 2131230941;
    public static final int mixed_commentview_rate_bg = 2131230942;
    public static final int mixed_commentview_rate_text = 2131230943;
    public static final int mixed_desc_changes_bg = 2131230955;
    public static final int mixed_divider = 2131230903;
    public static final int mixed_home_bg = 2131230901;
    public static final int mixed_home_divider = 2131230902;
    public static final int mixed_imagetab_colorNormal = 2131230930;
    public static final int mixed_imagetab_colorSelected = 2131230931;
    public static final int mixed_list_row_even_bg = 2131230938;
    public static final int mixed_list_row_more = 2131230940;
    public static final int mixed_list_row_odd_bg = 2131230939;
    public static final int mixed_more = 2131230963;
    public static final int mixed_progress_indeterminate = 2131230964;
    public static final int mixed_ratingbar_empty = 2131230965;
    public static final int mixed_ratingbar_full = 2131230966;
    public static final int mixed_related_appslide_bg = 2131230916;
    public static final int mixed_related_appslide_cat_bg = 2131230921;
    public static final int mixed_related_appslide_cat_text = 2131230922;
    public static final int mixed_related_appslide_head_bg = 2131230923;
    public static final int mixed_related_appslide_head_text = 2131230924;
    public static final int mixed_related_appslide_item_price = 2131230918;
    public static final int mixed_related_appslide_item_price_discount = 2131230920;
    public static final int mixed_related_appslide_item_price_free = 2131230919;
    public static final int mixed_related_appslide_item_title = 2131230917;
    public static final int mixed_search_list_discount_bg = 2131230945;
    public static final int mixed_search_list_discount_text = 2131230944;
    public static final int mixed_slideshow_footer_bg = 2131230904;
    public static final int mixed_tab_bottom = 2131230926;
    public static final int mixed_tab_text = 2131230929;
    public static final int mixed_tab_top = 2131230925;
    public static final int mixed_tab_trans_bottom = 2131230928;
    public static final int mixed_tab_trans_top = 2131230927;
    public static final int mixed_textview_color = 2131230956;
    public static final int mixed_textview_color2 = 2131230958;
    public static final int mixed_textview_invert_color = 2131230957;
    /**
     * numbers_text_color is 2131230731, one above ampm_text_color, both in the low run.
     */
    public static final int numbers_text_color = 2131230731;
    /**
     * The pink_ block fills 2131230967 to 2131231033. That is 67 values for 67 fields, one more
     * than each other family.
     */
    public static final int pink_ab_foreground_color = 2131230972;
    public static final int pink_ab_icon_color = 2131230971;
    public static final int pink_appgallery_bg = 2131231020;
    public static final int pink_appgrid_bg = 2131231015;
    public static final int pink_appgrid_discount_bg = 2131231016;
    public static final int pink_appgrid_discount_text = 2131231017;
    public static final int pink_appgrid_name = 2131231012;
    public static final int pink_appgrid_price = 2131231013;
    public static final int pink_appgrid_price_discount = 2131231014;
    public static final int pink_appmaininfo_bg = 2131230998;
    public static final int pink_appmaininfo_discount_bgcolor = 2131231003;
    public static final int pink_appmaininfo_discount_textcolor = 2131231002;
    public static final int pink_appmaininfo_textcolor1 = 2131230999;
    public static final int pink_appmaininfo_textcolor2 = 2131231000;
    public static final int pink_appmaininfo_textcolor3 = 2131231001;
    public static final int pink_appslide_bg = 2131230973;
    public static final int pink_appslide_cat_bg = 2131230978;
    public static final int pink_appslide_cat_text = 2131230979;
    public static final int pink_appslide_discount_bg = 2131231018;
    public static final int pink_appslide_discount_text = 2131231019;
    public static final int pink_appslide_head_bg = 2131230980;
    public static final int pink_appslide_head_text = 2131230981;
    public static final int pink_appslide_item_price = 2131230975;
    public static final int pink_appslide_item_price_discount = 2131230977;
    public static final int pink_appslide_item_price_free = 2131230976;
    public static final int pink_appslide_item_title = 2131230974;
    public static final int pink_background_color = 2131231025;
    public static final int pink_background_color2 = 2131231026;
    /**
     * pink_button_disabled has no counterpart in the other three families. Every pink_ suffix
     * listed with it or below the button entries therefore sits one further from pink_home_bg than
     * its twin does from its own home_bg. pink_more is 2131231030, 63 above 2131230967, while
     * dark_more is 2131230831, 62 above 2131230769.
     */
    public static final int pink_button_disabled = 2131231029;
    public static final int pink_button_main_end = 2131231028;
    public static final int pink_button_main_start = 2131231027;
    public static final int pink_commentview_bg = 2131231007;
    public static final int pink_commentview_rate_bg = 2131231008;
    public static final int pink_commentview_rate_text = 2131231009;
    public static final int pink_desc_changes_bg = 2131231021;
    public static final int pink_divider = 2131230969;
    public static final int pink_home_bg = 2131230967;
    public static final int pink_home_divider = 2131230968;
    public static final int pink_imagetab_colorNormal = 2131230996;
    public static final int pink_imagetab_colorSelected = 2131230997;
    public static final int pink_list_row_even_bg = 2131231004;
    public static final int pink_list_row_more = 2131231006;
    public static final int pink_list_row_odd_bg = 2131231005;
    public static final int pink_more = 2131231030;
    public static final int pink_progress_indeterminate = 2131231031;
    public static final int pink_ratingbar_empty = 2131231032;
    public static final int pink_ratingbar_full = 2131231033;
    public static final int pink_related_appslide_bg = 2131230982;
    public static final int pink_related_appslide_cat_bg = 2131230987;
    public static final int pink_related_appslide_cat_text = 2131230988;
    public static final int pink_related_appslide_head_bg = 2131230989;
    public static final int pink_related_appslide_head_text = 2131230990;
    public static final int pink_related_appslide_item_price = 2131230984;
    public static final int pink_related_appslide_item_price_discount = 2131230986;
    public static final int pink_related_appslide_item_price_free = 2131230985;
    public static final int pink_related_appslide_item_title = 2131230983;
    public static final int pink_search_list_discount_bg = 2131231011;
    public static final int pink_search_list_discount_text = 2131231010;
    public static final int pink_slideshow_footer_bg = 2131230970;
    public static final int pink_tab_bottom = 2131230992;
    public static final int pink_tab_text = 2131230995;
    public static final int pink_tab_top = 2131230991;
    public static final int pink_tab_trans_bottom = 2131230994;
    public static final int pink_tab_trans_top = 2131230993;
    public static final int pink_textview_color = 2131231022;
    public static final int pink_textview_color2 = 2131231024;
    public static final int pink_textview_invert_color = 2131231023;
    /**
     * transparent (2131230756) and transparent_black (2131230732) share a name stem but lie in
     * different runs, 24 apart.
     */
    public static final int transparent = 2131230756;
    public static final int transparent_black = 2131230732;
    /**
     * The vpi__ holo values start at 2131230739, directly after the abs__ holo values end at
     * 2131230738. They come in _dark/_light pairs like the abs__ ones, with the inverse pair added
     * at 2131230745 and 2131230746.
     */
    public static final int vpi__background_holo_dark = 2131230739;
    public static final int vpi__background_holo_light = 2131230740;
    public static final int vpi__bright_foreground_disabled_holo_dark = 2131230743;
    public static final int vpi__bright_foreground_disabled_holo_light = 2131230744;
    public static final int vpi__bright_foreground_holo_dark = 2131230741;
    public static final int vpi__bright_foreground_holo_light = 2131230742;
    public static final int vpi__bright_foreground_inverse_holo_dark = 2131230745;
    public static final int vpi__bright_foreground_inverse_holo_light = 2131230746;
    /**
     * vpi__dark_theme and vpi__light_theme hold 2131231041 and 2131231042, apart from the other
     * vpi__ entries. vpi__light_theme is the highest value in the class.
     */
    public static final int vpi__dark_theme = 2131231041;
    public static final int vpi__light_theme = 2131231042;
    /**
     * white holds the lowest value, 2131230720. The span up to 2131231042 contains 323 integers,
     * the same as the number of fields declared above.
     */
    public static final int white = 2131230720;
}
