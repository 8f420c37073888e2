package ru.yandex.money.android;

public final class R {
	public static final class color {
		public static final int ym_background                  = 0x7f0d0061;
		public static final int ym_button_primary              = 0x7f0d0075;
		public static final int ym_button_secondary            = 0x7f0d0076;
		public static final int ym_text_color_dark             = 0x7f0d0062;
		public static final int ym_text_color_light            = 0x7f0d0063;
		public static final int ym_text_color_pan_fragment     = 0x7f0d0064;
		public static final int ym_text_color_placeholder      = 0x7f0d0065;
		public static final int ym_text_color_title            = 0x7f0d0066;
	}
	public static final class dimen {
		public static final int ym_card_item_drawable_padding  = 0x7f090079;
		public static final int ym_card_item_height            = 0x7f09007a;
		public static final int ym_screen_border_margin        = 0x7f09007b;
	}
	public static final class drawable {
		public static final int ym_ae                          = 0x7f020096;
		public static final int ym_ae_card                     = 0x7f020097;
		public static final int ym_button_disabled             = 0x7f020098;
		public static final int ym_button_overflow             = 0x7f020099;
		public static final int ym_button_primary              = 0x7f02009a;
		public static final int ym_button_primary_background   = 0x7f02009b;
		public static final int ym_button_primary_pressed      = 0x7f02009c;
		public static final int ym_button_secondary            = 0x7f02009d;
		public static final int ym_button_secondary_background = 0x7f02009e;
		public static final int ym_button_secondary_pressed    = 0x7f02009f;
		public static final int ym_card_active                 = 0x7f0200a0;
		public static final int ym_card_process                = 0x7f0200a1;
		public static final int ym_card_saved                  = 0x7f0200a2;
		public static final int ym_default_card                = 0x7f0200a3;
		public static final int ym_island                      = 0x7f0200a4;
		public static final int ym_island_list                 = 0x7f0200a5;
		public static final int ym_mc                          = 0x7f0200a6;
		public static final int ym_mc_card                     = 0x7f0200a7;
		public static final int ym_success_big                 = 0x7f0200a8;
		public static final int ym_success_marker              = 0x7f0200a9;
		public static final int ym_visa                        = 0x7f0200aa;
		public static final int ym_visa_card                   = 0x7f0200ab;
	}
	public static final class id {
		public static final int ym_actions                     = 0x7f0e01a2;
		public static final int ym_card                        = 0x7f0e01b0;
		public static final int ym_card_container              = 0x7f0e01a0;
		public static final int ym_cancel                      = 0x7f0e01aa;
		public static final int ym_comment                     = 0x7f0e01af;
		public static final int ym_container                   = 0x7f0e01ad;
		public static final int ym_csc                         = 0x7f0e01a8;
		public static final int ym_csc_hint                    = 0x7f0e01a9;
		public static final int ym_delete                      = 0x7f0e01c5;
		public static final int ym_description                 = 0x7f0e01b4;
		public static final int ym_error                       = 0x7f0e01a5;
		public static final int ym_error_action                = 0x7f0e01ac;
		public static final int ym_error_message               = 0x7f0e01a7;
		public static final int ym_error_title                 = 0x7f0e01a6;
		public static final int ym_pan_fragment                = 0x7f0e01a1;
		public static final int ym_pay                         = 0x7f0e01ab;
		public static final int ym_payment_card_type           = 0x7f0e01b1;
		public static final int ym_payment_name                = 0x7f0e01a3;
		public static final int ym_payment_sum                 = 0x7f0e01a4;
		public static final int ym_save_card                   = 0x7f0e01b2;
		public static final int ym_success                     = 0x7f0e01ae;
		public static final int ym_success_marker              = 0x7f0e01b3;
	}
	public static final class layout {
		public static final int ym_card_item                   = 0x7f04005e;
		public static final int ym_cards_footer                = 0x7f04005f;
		public static final int ym_cards_fragment              = 0x7f040060;
		public static final int ym_csc_fragment                = 0x7f040061;
		public static final int ym_error_fragment              = 0x7f040062;
		public static final int ym_payment_activity            = 0x7f040063;
		public static final int ym_success_fragment            = 0x7f040064;
		public static final int ym_web_fragment                = 0x7f040065;
	}
	public static final class menu {
		public static final int ym_card_actions                = 0x7f0f0003;
	}
	public static final class string {
		public static final int ym_activity_label              = 0x7f070032;
		public static final int ym_cards_delete_card           = 0x7f070033;
		public static final int ym_cards_pay_another_card      = 0x7f070034;
		public static final int ym_cards_payment_name          = 0x7f070035;
		public static final int ym_cards_payment_options_available = 0x7f070036;
		public static final int ym_cards_payment_sum           = 0x7f070037;
		public static final int ym_cards_payment_sum_value     = 0x7f070038;
		public static final int ym_csc_back                    = 0x7f070039;
		public static final int ym_csc_code                    = 0x7f07003a;
		public static final int ym_csc_four                    = 0x7f07003b;
		public static final int ym_csc_front                   = 0x7f07003c;
		public static final int ym_csc_hint                    = 0x7f07003d;
		public static final int ym_csc_pay                     = 0x7f07003e;
		public static final int ym_csc_three                   = 0x7f07003f;
		public static final int ym_error_action_try_again      = 0x7f070040;
		public static final int ym_error_action_try_another_card = 0x7f070041;
		public static final int ym_error_authorization_reject  = 0x7f070042;
		public static final int ym_error_csc_invalid            = 0x7f070043;
		public static final int ym_error_illegal_param_client_id = 0x7f070044;
		public static final int ym_error_illegal_param_client_id_title = 0x7f070045;
		public static final int ym_error_illegal_param_csc      = 0x7f070046;
		public static final int ym_error_oops_title            = 0x7f070047;
		public static final int ym_error_payee_not_found       = 0x7f070048;
		public static final int ym_error_payment_refused       = 0x7f070049;
		public static final int ym_error_something_wrong_title  = 0x7f07004a;
		public static final int ym_error_unknown                = 0x7f07004b;
		public static final int ym_success_card_saved_description = 0x7f07004c;
		public static final int ym_success_comment             = 0x7f07004d;
		public static final int ym_success_save_card           = 0x7f07004e;
		public static final int ym_success_save_card_description = 0x7f07004f;
		public static final int ym_success_saving_card         = 0x7f070050;
		public static final int ym_success_saving_card_description = 0x7f070051;
		public static final int ym_success_thank_you           = 0x7f070052;
	}
	public static final class style {
		public static final int ym_button                      = 0x7f0a0151;
		public static final int ym_button_Primary              = 0x7f0a0152;
		public static final int ym_button_Primary_Large        = 0x7f0a0153;
		public static final int ym_button_Secondary            = 0x7f0a0154;
		public static final int ym_card                        = 0x7f0a0155;
		public static final int ym_text_view                   = 0x7f0a0156;
		public static final int ym_text_view_Card              = 0x7f0a0157;
		public static final int ym_text_view_Large             = 0x7f0a0158;
		public static final int ym_text_view_Small             = 0x7f0a0159;
		public static final int ym_text_view_Title             = 0x7f0a015a;
		public static final int ym_theme                       = 0x7f0a015b;
	}
}
