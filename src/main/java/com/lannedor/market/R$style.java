/*
 * Maps each style name to a fixed int identifier, so other code can pass a style as a constant
 * instead of by string. Every field is a public static final int with a constant initializer, so
 * the Java compiler copies the value into each class that reads it. A changed value here only
 * reaches callers after they are recompiled as well. The class holds no state and no methods, and
 * its fields are listed by name rather than by value.
 */
package com.lannedor.market;

/**
 * Final with only static members, so nothing subclasses it and no field needs an instance. Because
 * each identifier is a bare int, the compiler accepts any other int in its place, and a mixed-up
 * constant only shows up when the wrong style is applied.
 */
public final class R$style {

    /**
     * The App* identifiers are not numbered in name order: AppThemeDark (0x7f070003) and
     * AppThemeLight (0x7f070004) sit below AppBaseTheme (0x7f070005) and AppTheme (0x7f070006).
     */
    public final static int AppBaseTheme = 0x7f070005;

    public final static int AppTheme = 0x7f070006;

    public final static int AppThemeDark = 0x7f070003;

    public final static int AppThemeLight = 0x7f070004;

    /**
     * CandoDialogTheme (0x7f07000d) lies far from the CandoTheme run below. Code that chooses
     * between them must name each field, not derive one from the other.
     */
    public final static int CandoDialogTheme = 0x7f07000d;

    /**
     * The five CandoTheme identifiers form the run 0x7f0700a0 to 0x7f0700a4, numbered plain,
     * Mixed, Dark, Light, Pink. The field order here is plain, Dark, Light, Mixed, Pink, so a
     * scheme picked by its position in this listing lands on a different value than one picked by
     * offset from 0x7f0700a0.
     */
    public final static int CandoTheme = 0x7f0700a0;

    public final static int CandoTheme_Dark = 0x7f0700a2;

    public final static int CandoTheme_Light = 0x7f0700a3;

    public final static int CandoTheme_Mixed = 0x7f0700a1;

    public final static int CandoTheme_Pink = 0x7f0700a4;

    public final static int CustomTabPageIndicator_Text = 0x7f070097;

    /**
     * The three progress bar styles are numbered Download (0x7f07009d), Download2 (0x7f07009e),
     * DotBlack (0x7f07009f), the reverse of their listing order.
     */
    public final static int ProgressBarDotBlack = 0x7f07009f;

    public final static int ProgressBarDownload = 0x7f07009d;

    public final static int ProgressBarDownload2 = 0x7f07009e;

    public final static int ProgressBarHorizontalLight = 0x7f07000c;

    /**
     * Names with three underscores are used exactly as written. Each is its own identifier,
     * distinct from the similarly named Widget_Sherlock_ or TextAppearance_Sherlock_ field. For
     * example, Sherlock___Widget_ActionBar is 0x7f07000f while Widget_Sherlock_ActionBar is
     * 0x7f070010.
     */
    public final static int Sherlock___TextAppearance_Small = 0x7f070054;

    public final static int Sherlock___Theme = 0x7f07005f;

    public final static int Sherlock___Theme_DarkActionBar = 0x7f070061;

    public final static int Sherlock___Theme_Light = 0x7f070060;

    public final static int Sherlock___Widget_ActionBar = 0x7f07000f;

    public final static int Sherlock___Widget_ActionMode = 0x7f070024;

    public final static int Sherlock___Widget_ActivityChooserView = 0x7f07002c;

    public final static int Sherlock___Widget_Holo_DropDownItem = 0x7f070037;

    public final static int Sherlock___Widget_Holo_ListView = 0x7f070034;

    public final static int Sherlock___Widget_Holo_Spinner = 0x7f070031;

    public final static int Sherlock___Widget_SearchAutoCompleteTextView = 0x7f070041;

    /**
     * TextAppearance (0x7f070002) is a separate entry from every TextAppearance_ field that
     * follows. The shared name prefix creates no numeric link between them.
     */
    public final static int TextAppearance = 0x7f070002;

    public final static int TextAppearance_Sherlock = 0x7f070058;

    /**
     * Light and non-Light variants carry different values. Passing
     * TextAppearance_Sherlock_SearchResult (0x7f070059) where
     * TextAppearance_Sherlock_Light_SearchResult (0x7f07005c) is wanted still compiles but selects
     * another style.
     */
    public final static int TextAppearance_Sherlock_Light_SearchResult = 0x7f07005c;

    public final static int TextAppearance_Sherlock_Light_SearchResult_Subtitle = 0x7f07005e;

    public final static int TextAppearance_Sherlock_Light_SearchResult_Title = 0x7f07005d;

    public final static int TextAppearance_Sherlock_Light_Small = 0x7f070056;

    public final static int TextAppearance_Sherlock_Light_Widget_PopupMenu_Large = 0x7f07004f;

    public final static int TextAppearance_Sherlock_Light_Widget_PopupMenu_Small = 0x7f070051;

    public final static int TextAppearance_Sherlock_SearchResult = 0x7f070059;

    public final static int TextAppearance_Sherlock_SearchResult_Subtitle = 0x7f07005b;

    public final static int TextAppearance_Sherlock_SearchResult_Title = 0x7f07005a;

    public final static int TextAppearance_Sherlock_Small = 0x7f070055;

    public final static int TextAppearance_Sherlock_Widget_ActionBar_Menu = 0x7f070044;

    public final static int TextAppearance_Sherlock_Widget_ActionBar_Subtitle = 0x7f070047;

    /**
     * Inverse variants are separate values one above their base. For example, the ActionBar
     * subtitle is 0x7f070047 and its Inverse is 0x7f070048.
     */
    public final static int TextAppearance_Sherlock_Widget_ActionBar_Subtitle_Inverse = 0x7f070048;

    public final static int TextAppearance_Sherlock_Widget_ActionBar_Title = 0x7f070045;

    public final static int TextAppearance_Sherlock_Widget_ActionBar_Title_Inverse = 0x7f070046;

    public final static int TextAppearance_Sherlock_Widget_ActionMode_Subtitle = 0x7f07004b;

    public final static int TextAppearance_Sherlock_Widget_ActionMode_Subtitle_Inverse = 0x7f07004c;

    public final static int TextAppearance_Sherlock_Widget_ActionMode_Title = 0x7f070049;

    public final static int TextAppearance_Sherlock_Widget_ActionMode_Title_Inverse = 0x7f07004a;

    public final static int TextAppearance_Sherlock_Widget_DropDownHint = 0x7f070057;

    public final static int TextAppearance_Sherlock_Widget_DropDownItem = 0x7f070053;

    public final static int TextAppearance_Sherlock_Widget_PopupMenu = 0x7f07004d;

    public final static int TextAppearance_Sherlock_Widget_PopupMenu_Large = 0x7f07004e;

    public final static int TextAppearance_Sherlock_Widget_PopupMenu_Small = 0x7f070050;

    public final static int TextAppearance_Sherlock_Widget_TextView_SpinnerItem = 0x7f070052;

    public final static int TextAppearance_TabPageIndicator = 0x7f070069;

    public final static int Theme_PageIndicatorDefaults = 0x7f070067;

    /**
     * The Theme_Sherlock family spans 0x7f070062 to 0x7f070066. The two NoActionBar entries come
     * last by value even though they sort between the others by name.
     */
    public final static int Theme_Sherlock = 0x7f070062;

    public final static int Theme_Sherlock_Light = 0x7f070063;

    public final static int Theme_Sherlock_Light_DarkActionBar = 0x7f070064;

    public final static int Theme_Sherlock_Light_NoActionBar = 0x7f070066;

    public final static int Theme_Sherlock_NoActionBar = 0x7f070065;

    public final static int Theme_Transparent = 0x7f070098;

    /**
     * Widget (0x7f07000e) is its own identifier and is not a base that the Widget_ fields are
     * computed from.
     */
    public final static int Widget = 0x7f07000e;

    public final static int Widget_IconPageIndicator = 0x7f07006a;

    public final static int Widget_Sherlock_ActionBar = 0x7f070010;

    public final static int Widget_Sherlock_ActionBar_Solid = 0x7f070011;

    public final static int Widget_Sherlock_ActionBar_TabBar = 0x7f070018;

    public final static int Widget_Sherlock_ActionBar_TabText = 0x7f07001b;

    public final static int Widget_Sherlock_ActionBar_TabView = 0x7f070015;

    public final static int Widget_Sherlock_ActionButton = 0x7f07001e;

    public final static int Widget_Sherlock_ActionButton_CloseMode = 0x7f070020;

    public final static int Widget_Sherlock_ActionButton_Overflow = 0x7f070022;

    public final static int Widget_Sherlock_ActionMode = 0x7f070025;

    public final static int Widget_Sherlock_ActivityChooserView = 0x7f07002d;

    public final static int Widget_Sherlock_Button_Small = 0x7f07002f;

    public final static int Widget_Sherlock_DropDownItem_Spinner = 0x7f070038;

    public final static int Widget_Sherlock_Light_ActionBar = 0x7f070012;

    public final static int Widget_Sherlock_Light_ActionBar_Solid = 0x7f070013;

    public final static int Widget_Sherlock_Light_ActionBar_Solid_Inverse = 0x7f070014;

    public final static int Widget_Sherlock_Light_ActionBar_TabBar = 0x7f070019;

    public final static int Widget_Sherlock_Light_ActionBar_TabBar_Inverse = 0x7f07001a;

    public final static int Widget_Sherlock_Light_ActionBar_TabText = 0x7f07001c;

    public final static int Widget_Sherlock_Light_ActionBar_TabText_Inverse = 0x7f07001d;

    public final static int Widget_Sherlock_Light_ActionBar_TabView = 0x7f070016;

    public final static int Widget_Sherlock_Light_ActionBar_TabView_Inverse = 0x7f070017;

    public final static int Widget_Sherlock_Light_ActionButton = 0x7f07001f;

    public final static int Widget_Sherlock_Light_ActionButton_CloseMode = 0x7f070021;

    public final static int Widget_Sherlock_Light_ActionButton_Overflow = 0x7f070023;

    public final static int Widget_Sherlock_Light_ActionMode = 0x7f070026;

    public final static int Widget_Sherlock_Light_ActionMode_Inverse = 0x7f070027;

    public final static int Widget_Sherlock_Light_ActivityChooserView = 0x7f07002e;

    public final static int Widget_Sherlock_Light_Button_Small = 0x7f070030;

    public final static int Widget_Sherlock_Light_DropDownItem_Spinner = 0x7f070039;

    public final static int Widget_Sherlock_Light_ListPopupWindow = 0x7f070029;

    public final static int Widget_Sherlock_Light_ListView_DropDown = 0x7f070036;

    public final static int Widget_Sherlock_Light_PopupMenu = 0x7f07002b;

    public final static int Widget_Sherlock_Light_PopupWindow_ActionMode = 0x7f07003b;

    public final static int Widget_Sherlock_Light_ProgressBar = 0x7f07003d;

    public final static int Widget_Sherlock_Light_ProgressBar_Horizontal = 0x7f07003f;

    public final static int Widget_Sherlock_Light_SearchAutoCompleteTextView = 0x7f070043;

    public final static int Widget_Sherlock_Light_Spinner_DropDown_ActionBar = 0x7f070033;

    public final static int Widget_Sherlock_ListPopupWindow = 0x7f070028;

    public final static int Widget_Sherlock_ListView_DropDown = 0x7f070035;

    public final static int Widget_Sherlock_PopupMenu = 0x7f07002a;

    public final static int Widget_Sherlock_PopupWindow_ActionMode = 0x7f07003a;

    public final static int Widget_Sherlock_ProgressBar = 0x7f07003c;

    public final static int Widget_Sherlock_ProgressBar_Horizontal = 0x7f07003e;

    public final static int Widget_Sherlock_SearchAutoCompleteTextView = 0x7f070042;

    public final static int Widget_Sherlock_Spinner_DropDown_ActionBar = 0x7f070032;

    public final static int Widget_Sherlock_TextView_SpinnerItem = 0x7f070040;

    public final static int Widget_TabPageIndicator = 0x7f070068;

    /**
     * The four time and date label styles use low entries: time_label 0x7f070007, ampm_label
     * 0x7f070008, day_of_week_label_condensed 0x7f070009 and time_label_thin 0x7f07000a.
     */
    public final static int ampm_label = 0x7f070008;

    /**
     * The rating bar styles rise with size: Small 0x7f07009a, Medium 0x7f07009b, Big 0x7f07009c.
     */
    public final static int candoRatingBarBig = 0x7f07009c;

    public final static int candoRatingBarMedium = 0x7f07009b;

    public final static int candoRatingBarSmall = 0x7f07009a;

    /**
     * Each colour scheme (dark, light, mixed, pink) has the same eleven suffixes in a block of
     * eleven consecutive values. Inside a block the offsets are home +0, appslideStyle +1,
     * related_appslideStyle +2, actionbarStyle +3, actionbarTitleTextStyle +4, editview_text +5,
     * editview_number +6, editview_pass +7, button +8, button_main +9, not_found_button +10. The
     * dark block runs from 0x7f07006b to 0x7f070075.
     */
    public final static int dark_actionbarStyle = 0x7f07006e;

    public final static int dark_actionbarTitleTextStyle = 0x7f07006f;

    public final static int dark_appslideStyle = 0x7f07006c;

    public final static int dark_button = 0x7f070073;

    public final static int dark_button_main = 0x7f070074;

    public final static int dark_editview_number = 0x7f070071;

    public final static int dark_editview_pass = 0x7f070072;

    public final static int dark_editview_text = 0x7f070070;

    public final static int dark_home = 0x7f07006b;

    public final static int dark_not_found_button = 0x7f070075;

    public final static int dark_related_appslideStyle = 0x7f07006d;

    public final static int day_of_week_label_condensed = 0x7f070009;

    public final static int done_button_light = 0x7f07000b;

    /**
     * The light block runs from 0x7f070076 to 0x7f070080, so each light value is its dark
     * counterpart plus 11. For example, light_button 0x7f07007e equals dark_button 0x7f070073 plus
     * 0x0b. The class itself enforces no such spacing, so selecting a scheme by name is the only
     * form it guarantees.
     */
    public final static int light_actionbarStyle = 0x7f070079;

    public final static int light_actionbarTitleTextStyle = 0x7f07007a;

    public final static int light_appslideStyle = 0x7f070077;

    public final static int light_button = 0x7f07007e;

    public final static int light_button_main = 0x7f07007f;

    public final static int light_editview_number = 0x7f07007c;

    public final static int light_editview_pass = 0x7f07007d;

    public final static int light_editview_text = 0x7f07007b;

    public final static int light_home = 0x7f070076;

    public final static int light_not_found_button = 0x7f070080;

    public final static int light_related_appslideStyle = 0x7f070078;

    /**
     * The mixed block runs from 0x7f070081 to 0x7f07008b. mixed_home 0x7f070081 is light_home
     * 0x7f070076 plus 11.
     */
    public final static int mixed_actionbarStyle = 0x7f070084;

    public final static int mixed_actionbarTitleTextStyle = 0x7f070085;

    public final static int mixed_appslideStyle = 0x7f070082;

    public final static int mixed_button = 0x7f070089;

    public final static int mixed_button_main = 0x7f07008a;

    public final static int mixed_editview_number = 0x7f070087;

    public final static int mixed_editview_pass = 0x7f070088;

    public final static int mixed_editview_text = 0x7f070086;

    public final static int mixed_home = 0x7f070081;

    public final static int mixed_not_found_button = 0x7f07008b;

    public final static int mixed_related_appslideStyle = 0x7f070083;

    /**
     * The pink block runs from 0x7f07008c to 0x7f070096. The value just above it, 0x7f070097,
     * belongs to CustomTabPageIndicator_Text and not to any scheme.
     */
    public final static int pink_actionbarStyle = 0x7f07008f;

    public final static int pink_actionbarTitleTextStyle = 0x7f070090;

    public final static int pink_appslideStyle = 0x7f07008d;

    public final static int pink_button = 0x7f070094;

    public final static int pink_button_main = 0x7f070095;

    public final static int pink_editview_number = 0x7f070092;

    public final static int pink_editview_pass = 0x7f070093;

    public final static int pink_editview_text = 0x7f070091;

    public final static int pink_home = 0x7f07008c;

    public final static int pink_not_found_button = 0x7f070096;

    public final static int pink_related_appslideStyle = 0x7f07008e;

    /**
     * radioButtonStyle (0x7f070099) has no dark, light, mixed or pink variant. Its single value is
     * used whichever scheme is active.
     */
    public final static int radioButtonStyle = 0x7f070099;

    /**
     * switch_dark (0x7f070000) and switch_light (0x7f070001) hold the two lowest values in the
     * class.
     */
    public final static int switch_dark = 0x7f070000;

    public final static int switch_light = 0x7f070001;

    public final static int time_label = 0x7f070007;

    public final static int time_label_thin = 0x7f07000a;
}
