package dev.lorlatro;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_cloud_0 = 0x7f040000;
    public static int bg_cloud_1 = 0x7f040001;
    public static int bg_cloud_13 = 0x7f040002;
    public static int bg_cloud_2 = 0x7f040003;
    public static int bg_cloud_21 = 0x7f040004;
    public static int bg_cloud_23 = 0x7f040005;
    public static int bg_cloud_3 = 0x7f040006;
    public static int bg_desert_far = 0x7f040007;
    public static int bg_desert_near = 0x7f040008;
    public static int bg_forest = 0x7f040009;
    public static int bg_hallow_far = 0x7f04000a;
    public static int bg_hallow_near = 0x7f04000b;
    public static int bg_halloween_far = 0x7f04000c;
    public static int bg_halloween_near = 0x7f04000d;
    public static int bg_hills = 0x7f04000e;
    public static int bg_lake = 0x7f04000f;
    public static int bg_moon = 0x7f040010;
    public static int bg_moon_pumpkin = 0x7f040011;
    public static int bg_mountains = 0x7f040012;
    public static int bg_mushroom_far = 0x7f040013;
    public static int bg_mushroom_near = 0x7f040014;
    public static int bg_ocean = 0x7f040015;
    public static int bg_snow = 0x7f040016;
    public static int bg_snow_mountains = 0x7f040017;
    public static int bg_star = 0x7f040018;
    public static int bg_sun = 0x7f040019;
    public static int ic_bunny_head = 0x7f04001a;
    public static int ic_bunny_menu = 0x7f04001b;
    public static int ic_config = 0x7f040022;
    public static int ic_dif_creative = 0x7f040023;
    public static int ic_dif_expert = 0x7f040024;
    public static int ic_dif_master = 0x7f040025;
    public static int ic_dif_normal = 0x7f040026;
    public static int ic_discord = 0x7f040027;
    public static int ic_download = 0x7f040028;
    public static int ic_fav_off = 0x7f040029;
    public static int ic_fav_on = 0x7f04002a;
    public static int ic_fechar = 0x7f04002b;
    public static int ic_folder = 0x7f04002c;
    public static int ic_hora_amanhecer = 0x7f04002d;
    public static int ic_hora_anoitecer = 0x7f04002e;
    public static int ic_hora_meianoite = 0x7f04002f;
    public static int ic_hora_meiodia = 0x7f040030;
    public static int ic_invocar = 0x7f040031;
    public static int ic_js = 0x7f040032;
    public static int ic_lupa = 0x7f040033;
    public static int ic_new = 0x7f040034;
    public static int ic_pegar = 0x7f040035;
    public static int ic_poder_spawn = 0x7f040036;
    public static int ic_refresh = 0x7f040037;
    public static int ic_sec_acess = 0x7f040038;
    public static int ic_sec_blocos = 0x7f040039;
    public static int ic_sec_chefe = 0x7f04003a;
    public static int ic_sec_invoc = 0x7f04003b;
    public static int ic_sec_magia = 0x7f04003c;
    public static int ic_sec_melee = 0x7f04003d;
    public static int ic_sec_monstro = 0x7f04003e;
    public static int ic_sec_morador = 0x7f04003f;
    public static int ic_sec_ranged = 0x7f040040;
    public static int ic_sec_tudo_item = 0x7f040041;
    public static int ic_sec_tudo_npc = 0x7f040042;
    public static int ic_sec_util = 0x7f040043;
    public static int ic_seta_dir = 0x7f040044;
    public static int ic_seta_esq = 0x7f040045;
    public static int ic_start = 0x7f040046;
    public static int ic_switch = 0x7f040047;
    public static int ic_tab_config = 0x7f040048;
    public static int ic_tab_explorar = 0x7f040049;
    public static int ic_tab_inicio = 0x7f04004a;
    public static int ic_tab_pacotes = 0x7f04004b;
    public static int ic_trash = 0x7f04004c;
    public static int img_title = 0x7f04004d;
    public static int spr_bat = 0x7f04005b;
    public static int spr_ghost = 0x7f04005c;
    public static int spr_horseman = 0x7f04005d;
    public static int spr_jack_o_lantern = 0x7f04005e;
    public static int spr_loading = 0x7f04005f;
    public static int spr_web = 0x7f040060;
  }

  public static final class font {
    private font() {}

    public static int bunny = 0x7f050000;
  }

  public static final class id {
    private id() {}

    public static int unitySurfaceView = 0x7f060053;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_foreground = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
    public static int game_view_content_description = 0x7f0a000e;
  }

  public static final class style {
    private style() {}

    public static int Theme_LorlaTro = 0x7f0b000a;
  }
}
