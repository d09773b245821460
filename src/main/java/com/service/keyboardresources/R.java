package com.service.keyboardresources;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int fade_in = 0x7f010018;

    public static final int fade_out = 0x7f010019;
  }

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int border_color = 0x7f050022;

    public static final int gray_500 = 0x7f05004c;

    public static final int purple_200 = 0x7f050065;

    public static final int purple_500 = 0x7f050066;

    public static final int purple_700 = 0x7f050067;

    public static final int return_color = 0x7f050068;

    public static final int teal_200 = 0x7f050076;

    public static final int teal_700 = 0x7f050077;

    public static final int transparent = 0x7f05007a;

    public static final int white = 0x7f05007b;
  }

  public static final class dimen {
    private dimen() {}

    public static final int activity_horizontal_margin = 0x7f06004e;

    public static final int activity_vertical_margin = 0x7f06004f;

    public static final int button_minWidth = 0x7f060052;

    public static final int candidate_font_height = 0x7f060053;

    public static final int candidate_vertical_padding = 0x7f060054;

    public static final int canvasKeyY = 0x7f060055;

    public static final int canvasTextSize = 0x7f060056;

    public static final int item_horizontal_spacing_animation = 0x7f060079;

    public static final int item_horizontal_spacing_gif = 0x7f06007a;

    public static final int item_horizontal_spacing_sticker = 0x7f06007b;

    public static final int item_vertical_spacing_animation = 0x7f06007c;

    public static final int item_vertical_spacing_gif = 0x7f06007d;

    public static final int item_vertical_spacing_sticker = 0x7f06007e;

    public static final int keyPreviewOffset = 0x7f06007f;

    public static final int key_height = 0x7f060080;

    public static final int key_height_pa = 0x7f060081;
  }

  public static final class drawable {
    private drawable() {}

    public static final int all_selected = 0x7f07005a;

    public static final int all_unselected = 0x7f07005b;

    public static final int animation = 0x7f07005c;

    public static final int animation_background = 0x7f07005d;

    public static final int animation_selected = 0x7f07005e;

    public static final int back_arrow = 0x7f07005f;

    public static final int background_image = 0x7f070060;

    public static final int backspace_1_h = 0x7f070061;

    public static final int backspace_2_xh = 0x7f070062;

    public static final int backspace_3_xxh = 0x7f070063;

    public static final int cancel = 0x7f07006c;

    public static final int capital_1 = 0x7f07006d;

    public static final int capital_1_xh = 0x7f07006e;

    public static final int capital_2 = 0x7f07006f;

    public static final int capital_2_xh = 0x7f070070;

    public static final int capital_3_xh = 0x7f070071;

    public static final int capital_3_xxh = 0x7f070072;

    public static final int captial1 = 0x7f070073;

    public static final int captial2 = 0x7f070074;

    public static final int clear = 0x7f070075;

    public static final int delete_key = 0x7f070089;

    public static final int delete_key2 = 0x7f07008a;

    public static final int delete_key_3 = 0x7f07008b;

    public static final int emoji_icon = 0x7f07008c;

    public static final int emoji_icon_2 = 0x7f07008d;

    public static final int emoji_icon_3 = 0x7f07008e;

    public static final int favourite = 0x7f07008f;

    public static final int favourites_selected = 0x7f070090;

    public static final int favourites_unselected = 0x7f070091;

    public static final int free_selected = 0x7f070092;

    public static final int free_unselected = 0x7f070093;

    public static final int gif = 0x7f070094;

    public static final int gif_background = 0x7f070095;

    public static final int gif_selected = 0x7f070096;

    public static final int ic_launcher_background = 0x7f07009b;

    public static final int ic_launcher_foreground = 0x7f07009c;

    public static final int kb_bg_1 = 0x7f0700a2;

    public static final int key_background = 0x7f0700a3;

    public static final int key_bg_fill_grey = 0x7f0700a4;

    public static final int key_search_background = 0x7f0700a5;

    public static final int login_edittext = 0x7f0700a6;

    public static final int native_keyboard = 0x7f0700a7;

    public static final int new_selected = 0x7f0700a8;

    public static final int new_unselected = 0x7f0700a9;

    public static final int ojiis_logo = 0x7f0700b8;

    public static final int pets_selected = 0x7f0700b9;

    public static final int pets_unselected = 0x7f0700ba;

    public static final int recents_selected = 0x7f0700bb;

    public static final int recents_unselected = 0x7f0700bc;

    public static final int rounded_corner = 0x7f0700bd;

    public static final int rounded_outline = 0x7f0700be;

    public static final int rounded_search = 0x7f0700bf;

    public static final int search = 0x7f0700c0;

    public static final int sticker_1 = 0x7f0700c1;

    public static final int sticker_selected = 0x7f0700c2;

    public static final int thematics_selected = 0x7f0700c3;

    public static final int thematics_unselected = 0x7f0700c4;

    public static final int unfavourite = 0x7f0700c7;
  }

  public static final class font {
    private font() {}

    public static final int comfortaa_bold = 0x7f080000;

    public static final int comfortaa_light = 0x7f080001;

    public static final int comfortaa_medium = 0x7f080002;

    public static final int comfortaa_regular = 0x7f080003;

    public static final int comfortaa_semibold = 0x7f080004;
  }

  public static final class id {
    private id() {}

    public static final int ImageGrid = 0x7f090003;

    public static final int btn_clear_search = 0x7f090068;

    public static final int custom_keyboard = 0x7f090082;

    public static final int et_search_bar = 0x7f09009f;

    public static final int grid_view = 0x7f0900aa;

    public static final int imageView = 0x7f0900bb;

    public static final int iv_app_icon = 0x7f0900c2;

    public static final int iv_category_all = 0x7f0900c3;

    public static final int iv_category_favourites = 0x7f0900c4;

    public static final int iv_category_new = 0x7f0900c5;

    public static final int iv_category_pets = 0x7f0900c6;

    public static final int iv_category_recents = 0x7f0900c7;

    public static final int iv_category_thematics = 0x7f0900c8;

    public static final int iv_delete = 0x7f0900c9;

    public static final int iv_export_animation = 0x7f0900ca;

    public static final int iv_export_gif = 0x7f0900cb;

    public static final int iv_export_sticker = 0x7f0900cc;

    public static final int iv_favourite_icon = 0x7f0900cd;

    public static final int iv_native_keyboard = 0x7f0900ce;

    public static final int iv_search = 0x7f0900cf;

    public static final int iv_unfavourite_icon = 0x7f0900d0;

    public static final int keyboard_view = 0x7f0900d3;

    public static final int ll_category_bar = 0x7f0900dd;

    public static final int ll_export_options = 0x7f0900de;

    public static final int ll_search_bar = 0x7f0900df;

    public static final int ll_top_bar = 0x7f0900e0;

    public static final int loading_spinner = 0x7f0900e1;

    public static final int numeric_row = 0x7f0900f4;

    public static final int rl_favourite_view = 0x7f090110;

    public static final int rl_search_bar = 0x7f090111;

    public static final int tv_no_ojii_found = 0x7f090160;

    public static final int username_icon = 0x7f090166;

    public static final int v_separator = 0x7f090167;
  }

  public static final class layout {
    private layout() {}

    public static final int grid_layout = 0x7f0c0021;

    public static final int grid_layout_animation = 0x7f0c0022;

    public static final int input = 0x7f0c0023;

    public static final int keyboard_grid = 0x7f0c0024;

    public static final int keyboard_preview = 0x7f0c0025;

    public static final int keyboard_view = 0x7f0c0026;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0002;

    public static final int ic_launcher_round = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0f0023;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120002;

    public static final int file_paths = 0x7f120003;

    public static final int keys_layout = 0x7f120006;

    public static final int keys_layout_search = 0x7f120007;

    public static final int keys_layout_second = 0x7f120008;

    public static final int keys_layout_second_search = 0x7f120009;

    public static final int method = 0x7f12000a;
  }
}
