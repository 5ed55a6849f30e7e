package ble.gps.scanner;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
    }
    public static final class string {
        public static final int action_demo=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int cancel=0x7f070002;
        public static final int connected=0x7f070003;
        public static final int dialog_enable_bluetooth=0x7f070004;
        public static final int dialog_enable_gps=0x7f070005;
        public static final int dialog_error_no_ble=0x7f070006;
        public static final int dialog_error_no_bluetooth=0x7f070007;
        public static final int dialog_message_can_not_send_beacon=0x7f070008;
        public static final int disconnected=0x7f070009;
        public static final int empty_scan_list=0x7f07000a;
        public static final int empty_services_list=0x7f07000b;
        public static final int hello_blank_fragment=0x7f07000c;
        public static final int label_accuracy=0x7f07000d;
        public static final int label_data=0x7f07000e;
        public static final int label_device_address=0x7f07000f;
        public static final int label_init_accuracy=0x7f070010;
        public static final int label_init_latitude=0x7f070011;
        public static final int label_init_longitude=0x7f070012;
        public static final int label_latitude=0x7f070013;
        public static final int label_longitude=0x7f070014;
        public static final int label_services=0x7f070015;
        public static final int label_state=0x7f070016;
        public static final int license_title_ble_sensor_tag=0x7f070017;
        public static final int loading_model=0x7f070018;
        public static final int menu_about=0x7f070019;
        public static final int menu_about_button_third_party_component_licenses=0x7f07001a;
        public static final int menu_connect=0x7f07001b;
        public static final int menu_demo=0x7f07001c;
        public static final int menu_disconnect=0x7f07001d;
        public static final int menu_licence=0x7f07001e;
        public static final int menu_list=0x7f07001f;
        public static final int menu_lock_orientation=0x7f070020;
        public static final int menu_map=0x7f070021;
        public static final int menu_scale_100=0x7f070022;
        public static final int menu_scale_200=0x7f070023;
        public static final int menu_scan=0x7f070024;
        public static final int menu_stop=0x7f070025;
        public static final int menu_third_party_component_licenses=0x7f070026;
        public static final int menu_unlock_orientation=0x7f070027;
        public static final int no_data=0x7f070028;
        public static final int ok=0x7f070029;
        public static final int title_demo_accelerometer=0x7f07002a;
        public static final int title_demo_gyroscope=0x7f07002b;
        public static final int title_demo_sensor_fusion=0x7f07002c;
        public static final int title_devices=0x7f07002d;
        public static final int turn_on=0x7f07002e;
        public static final int unknown_characteristic=0x7f07002f;
        public static final int unknown_device=0x7f070030;
        public static final int unknown_service=0x7f070031;
    }
    public static final class drawable {
        public static final int ic_action_lock_orientaion_off=0x7f020000;
        public static final int ic_action_lock_orientaion_on=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_launcher_gps=0x7f020003;
        public static final int sample=0x7f020004;
        public static final int texture_0=0x7f020005;
        public static final int texture_1=0x7f020006;
        public static final int texture_2=0x7f020007;
        public static final int texture_e=0x7f020008;
        public static final int texture_m=0x7f020009;
        public static final int texture_n=0x7f02000a;
        public static final int texture_s=0x7f02000b;
        public static final int texture_w=0x7f02000c;
    }
    public static final class id {
        public static final int about=0x7f030000;
        public static final int accuracy=0x7f030001;
        public static final int buttonOK=0x7f030002;
        public static final int button_third_party_component_licenses=0x7f030003;
        public static final int content=0x7f030004;
        public static final int device_data=0x7f030005;
        public static final int device_name=0x7f030006;
        public static final int device_rssi=0x7f030007;
        public static final int empty_view=0x7f030008;
        public static final int footer=0x7f030009;
        public static final int fused=0x7f03000a;
        public static final int header=0x7f03000b;
        public static final int latitude=0x7f03000c;
        public static final int loading=0x7f03000d;
        public static final int longitude=0x7f03000e;
        public static final int map_view=0x7f03000f;
        public static final int menu_demo=0x7f030010;
        public static final int menu_list=0x7f030011;
        public static final int menu_map=0x7f030012;
        public static final int menu_scale_100=0x7f030013;
        public static final int menu_scale_200=0x7f030014;
        public static final int menu_scan=0x7f030015;
        public static final int menu_stop=0x7f030016;
        public static final int modes=0x7f030017;
        public static final int name=0x7f030018;
        public static final int section_label=0x7f030019;
        public static final int seek=0x7f03001a;
        public static final int title=0x7f03001b;
        public static final int uuid=0x7f03001c;
        public static final int web_content=0x7f03001d;
        public static final int webpage_license=0x7f03001e;
    }
    public static final class layout {
        public static final int ab_indeterminate_progress=0x7f040000;
        public static final int device_scan_activity=0x7f040001;
        public static final int dialog_about=0x7f040002;
        public static final int dialog_license=0x7f040003;
        public static final int fragment_map=0x7f040004;
        public static final int li_characteristic=0x7f040005;
        public static final int li_device=0x7f040006;
        public static final int li_service=0x7f040007;
        public static final int sensor_fusion_activity=0x7f040008;
        public static final int sensor_fusion_fragment=0x7f040009;
    }
    public static final class menu {
        public static final int main_menu=0x7f050000;
    }
    public static final class raw {
        public static final int alert5=0x7f060000;
        public static final int sensortag=0x7f060001;
    }
    public static final class style {
        public static final int CodeTextAppearance=0x7f080000;
        public static final int NullTextAppearance=0x7f080001;
    }
}
