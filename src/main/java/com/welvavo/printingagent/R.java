package com.welvavo.printingagent;

public final class R {
  private R() {}

  public static final class color {
    public static int black=2131034145;
    public static int dark_background=2131034160;
    public static int dark_error=2131034161;
    public static int dark_error_container=2131034162;
    public static int dark_on_background=2131034163;
    public static int dark_on_error=2131034164;
    public static int dark_on_error_container=2131034165;
    public static int dark_on_primary=2131034166;
    public static int dark_on_primary_container=2131034167;
    public static int dark_on_secondary=2131034168;
    public static int dark_on_secondary_container=2131034169;
    public static int dark_on_surface=2131034170;
    public static int dark_on_surface_variant=2131034171;
    public static int dark_on_tertiary=2131034172;
    public static int dark_on_tertiary_container=2131034173;
    public static int dark_outline=2131034174;
    public static int dark_outline_variant=2131034175;
    public static int dark_primary=2131034176;
    public static int dark_primary_container=2131034177;
    public static int dark_scrim=2131034178;
    public static int dark_secondary=2131034179;
    public static int dark_secondary_container=2131034180;
    public static int dark_surface=2131034181;
    public static int dark_surface_variant=2131034182;
    public static int dark_tertiary=2131034183;
    public static int dark_tertiary_container=2131034184;
    public static int info=2131034233;
    public static int launcher_icon_background=2131034234;
    public static int light_background=2131034235;
    public static int light_error=2131034236;
    public static int light_error_container=2131034237;
    public static int light_on_background=2131034238;
    public static int light_on_error=2131034239;
    public static int light_on_error_container=2131034240;
    public static int light_on_primary=2131034241;
    public static int light_on_primary_container=2131034242;
    public static int light_on_secondary=2131034243;
    public static int light_on_secondary_container=2131034244;
    public static int light_on_surface=2131034245;
    public static int light_on_surface_variant=2131034246;
    public static int light_on_tertiary=2131034247;
    public static int light_on_tertiary_container=2131034248;
    public static int light_outline=2131034249;
    public static int light_outline_variant=2131034250;
    public static int light_primary=2131034251;
    public static int light_primary_container=2131034252;
    public static int light_scrim=2131034253;
    public static int light_secondary=2131034254;
    public static int light_secondary_container=2131034255;
    public static int light_surface=2131034256;
    public static int light_surface_variant=2131034257;
    public static int light_tertiary=2131034258;
    public static int light_tertiary_container=2131034259;
    public static int pending=2131034913;
    public static int success=2131034928;
    public static int transparent=2131034937;
    public static int warning=2131034940;
    public static int white=2131034941;

    private color() {}
  }
  public static final class dimen {
    public static int button_height=2131099730;
    public static int card_height=2131099731;
    public static int corner_extra_large=2131099743;
    public static int corner_large=2131099744;
    public static int corner_medium=2131099745;
    public static int corner_small=2131099746;
    public static int elevation_large=2131099798;
    public static int elevation_medium=2131099799;
    public static int elevation_small=2131099800;
    public static int icon_size=2131099811;
    public static int icon_size_large=2131099812;
    public static int spacing_12=2131100447;
    public static int spacing_16=2131100448;
    public static int spacing_20=2131100449;
    public static int spacing_24=2131100450;
    public static int spacing_32=2131100451;
    public static int spacing_4=2131100452;
    public static int spacing_8=2131100453;
    public static int text_size_body=2131100454;
    public static int text_size_body_large=2131100455;
    public static int text_size_headline=2131100456;
    public static int text_size_small=2131100457;
    public static int text_size_title_large=2131100458;
    public static int text_size_title_medium=2131100459;
    public static int text_size_title_small=2131100460;

    private dimen() {}
  }
  public static final class drawable {
    public static int ic_launcher_round_standalone=2131165328;
    public static int ic_launcher_standalone=2131165329;
    public static int ic_printer=2131165337;
    public static int launcher_icon_foreground=2131165339;

    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher=2131558400;
    public static int ic_launcher_round=2131558401;

    private mipmap() {}
  }
  public static final class string {
    public static int app_description=2131689500;
    public static int app_name=2131689501;
    public static int btn_back=2131689513;
    public static int btn_dismiss=2131689514;
    public static int btn_done=2131689515;
    public static int btn_next=2131689516;
    public static int btn_request_code=2131689517;
    public static int btn_retry=2131689518;
    public static int btn_test_print=2131689519;
    public static int error_invalid_config=2131689571;
    public static int error_network=2131689572;
    public static int error_no_printers=2131689573;
    public static int error_pairing_failed=2131689574;
    public static int error_print_failed=2131689575;
    public static int notification_job_failed=2131689688;
    public static int notification_job_sent=2131689689;
    public static int notification_job_title=2131689690;
    public static int notification_service_message=2131689691;
    public static int notification_service_title=2131689692;
    public static int pairing_backend_url=2131689695;
    public static int pairing_backend_url_hint=2131689696;
    public static int pairing_code_instructions=2131689697;
    public static int pairing_code_label=2131689698;
    public static int pairing_complete=2131689699;
    public static int pairing_error=2131689700;
    public static int pairing_invalid_input=2131689701;
    public static int pairing_no_printers=2131689702;
    public static int pairing_outlet_id=2131689703;
    public static int pairing_outlet_id_hint=2131689704;
    public static int pairing_printer_selection=2131689705;
    public static int pairing_request_code=2131689706;
    public static int pairing_title=2131689707;

    private string() {}
  }
  public static final class style {
    public static int Theme_PrimePOSPrintingAgent=2131755636;

    private style() {}
  }
  public static final class xml {
    public static int backup_rules=2131886080;
    public static int data_extraction_rules=2131886081;
    public static int device_filter=2131886082;

    private xml() {}
  }
}
