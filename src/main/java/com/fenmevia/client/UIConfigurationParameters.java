/*
 * Keys of the UI properties JSON that the SDK builds from the arguments of the older autoCapture,
 * detectFace and captureFourFingerprint calls and reads back when it starts the capture screen.
 * Each key is the name the customisation JSON gives that setting: id_* on the ID capture screen,
 * fd_* on the face screen, cfc_* on the four-finger screen; the settings that both the ID and the
 * face screen read carry the name without its screen prefix.
 */
package com.fenmevia.client;

/**
 * Every member is a public static final String, so each key is a compile-time constant that is
 * copied into the classes that use it; changing a value changes the JSON key the setting is
 * written and read under, and every user must be rebuilt.
 */
public class UIConfigurationParameters {

	// shared by the ID and the face screen
	public static final String LIGHT_THRESHOLD = "light_threshold";
	/**
	 * These keys carry no screen prefix, so the ID and the face screen read the same entry and one
	 * value in the JSON sets both screens.
	 */
	public static final String MAX_IMAGE_SIZE = "max_image_size";
	public static final String SHOW_INSTRUCTION = "show_instruction";
	public static final String TYPEFACE_TYPE = "label_text_typeface_type";
	public static final String TYPEFACE_STYLE = "label_text_typeface_style";
	/**
	 * Each colour key has its own _alpha key beside it. A colour and its opacity are two separate
	 * JSON entries and can be set one without the other.
	 */
	public static final String BACK_BUTTON_COLOR = "back_button_color";
	public static final String BACK_BUTTON_COLOR_ALPHA = "back_button_color_alpha";
	public static final String RETRY_BUTTON_COLOR = "retry_button_color";
	public static final String RETRY_BUTTON_COLOR_ALPHA = "retry_button_color_alpha";
	public static final String RETRY_BUTTON_BORDER_COLOR = "retry_button_border_color";
	public static final String RETRY_BUTTON_BORDER_COLOR_ALPHA = "retry_button_border_color_alpha";
	public static final String CONFIRM_BUTTON_COLOR = "confirm_button_color";
	public static final String CONFIRM_BUTTON_COLOR_ALPHA = "confirm_button_color_alpha";
	/**
	 * The key, not the constant name, is what the JSON holds: this one sets the confirm button's
	 * background colour, and the next constant is its alpha.
	 */
	public static final String CONFIRM_BUTTON_STYLE = "confirm_button_background_color";
	public static final String CONFIRM_BUTTON_STYLE_ALPHA = "confirm_button_background_color_alpha";
	public static final String TEXT_LABEL_COLOR = "label_text_color";
	public static final String TEXT_LABEL_ALPHA = "label_text_alpha";
	public static final String TEXT_LABEL_SIZE = "label_text_size";
	/**
	 * These constant names are spelt INSTRUCTIN, but the keys they hold are spelt
	 * instruction_button_*.
	 */
	public static final String INSTRUCTIN_BUTTON_COLOR = "instruction_button_color";
	public static final String INSTRUCTIN_BUTTON_ALPHA = "instruction_button_alpha";
	public static final String INSTRUCTIN_BUTTON_TXT_COLOR = "instruction_button_txt_color";
	public static final String INSTRUCTIN_BUTTON_TXT_ALPHA = "instruction_button_txt_alpha";
	public static final String HEADER_TEXT_LABEL_COLOR = "header_text_label_color";
	public static final String HEADER_TEXT_LABEL_ALPHA = "header_text_label_alpha";
	public static final String HEADER_TEXT_LABEL_SIZE = "header_text_label_size";
	/**
	 * The header keys repeat the label typeface pair above under a header_ prefix, so the header
	 * text and the label text get their typefaces separately.
	 */
	public static final String HEADER_TYPEFACE_TYPE = "header_text_typeface_type";
	public static final String HEADER_TYPEFACE_STYLE = "header_text_typeface_style";

	// ID capture screen
	public static final String CAPTURE_PORTRAIT = "id_capture_portrait";
	/**
	 * The minimum and maximum focus thresholds are two separate keys.
	 */
	public static final String MIN_FOCUS_THRESHOLD = "id_min_focus_threshold";
	public static final String MAX_FOCUS_THRESHOLD = "id_max_focus_threshold";
	public static final String GLARE_PERCENTAGE = "id_glare_percentage";
	public static final String ENABLE_CAPTURE_BUTTON_TIME = "id_enable_capture_button_time";
	/**
	 * Height and width are separate entries, so either one can be given without the other.
	 */
	public static final String IMAGE_HEIGHT = "id_image_height";
	public static final String IMAGE_WIDTH = "id_image_width";
	public static final String ID_OUTLINE_COLOR = "id_outline_color";
	public static final String ID_OUTLINE_COLOR_ALPHA = "id_outline_color_alpha";
	public static final String DETECTED_ID_OUTLINE_COLOR = "id_detected_id_outline_color";
	public static final String DETECTED_ID_OUTLINE_COLOR_ALPHA = "id_detected_id_outline_color_alpha";
	public static final String ID_OUTSIDE_OUTLINE_COLOR = "id_outside_outline_color";
	/**
	 * The value ends in _aplha, the same as the constant name. A JSON key matches only on its
	 * exact text, so a setting written with _alpha is not found under this key.
	 */
	public static final String ID_OUTSIDE_OUTLINE_COLOR_APLHA = "id_outside_outline_color_aplha";
	public static final String DETECTED_ID_OUTSIDE_OUTLINE_COLOR = "id_detected_id_outside_outline_color";
	public static final String DETECTED_ID_OUTSIDE_OUTLINE_COLOR_ALPHA = "id_detected_id_outside_outline_color_alpha";
	public static final String CAPTURE_ENABLE = "id_capture_enable";
	/**
	 * The key value is id_generic_doc_fieldname, which is not the same as the constant name
	 * FIELD_NAME.
	 */
	public static final String FIELD_NAME = "id_generic_doc_fieldname";
	public static final String ID_CAPTURE_BORDER = "id_capture_border_style";

	// face screen
	public static final String FOCUS_THRESHOLD = "fd_focus_threshold";
	public static final String FACE_DETECTION_THRESHOLD = "fd_detection_threshold";
	/**
	 * The constant name is spelt FRONNT, but the key it holds is fd_launch_front_camera.
	 */
	public static final String LAUNCH_FRONNT_CAMERA = "fd_launch_front_camera";
	public static final String SHOW_PREVIEW = "fd_show_preview_screen";
	public static final String FACE_OUTLINE_HEX_COLOR = "fd_outline_color";
	public static final String FACE_OUTLINE_HEX_COLOR_ALPHA = "fd_outline_color_alpha";
	public static final String DETECTED_FACE_OUTLINE_HEX_COLOR = "fd_detected_face_outline_color";
	public static final String DETECTED_FACE_OUTLINE_HEX_COLOR_ALPHA = "fd_detected_face_outline_color_alpha";
	public static final String OUTSIDE_FACE_OUTLINE_COLOR = "fd_outside_face_outline_color";
	public static final String OUTSIDE_FACE_OUTLINE_COLOR_ALPHA = "fd_outside_face_outline_color_alpha";
	/**
	 * The words of this key come in the order detected_outside_face, while the key two lines above
	 * uses outside_face; the whole text must match.
	 */
	public static final String DETECTED_FACE_OUTSIDE_COLOR = "fd_detected_outside_face_outline_color";
	public static final String DETECTED_FACE_OUTSIDE_COLOR_ALPHA = "fd_detected_outside_face_outline_color_alpha";
	public static final String TOGGLE_CAMERA = "fd_toggle_camera";
	public static final String FACE_CONTOURS = "fd_face_contours";
	public static final String FACE_TITLE_ON_TOP = "fd_face_title_label_on_top";
	public static final String FACE_HINT_MESSAGE_ON_TOP = "fd_face_hint_message_on_top";

	// four-finger screen (its focus setting is the finger sharpness threshold; it has no glare or
	// finger-count setting)
	public static final String FOCUS_THRESHOLD_4F = "cfc_sharp_threshold";
	/**
	 * The cfc_ prefix keeps this key apart from id_glare_percentage, so the ID screen and the
	 * four-finger screen each keep their own glare value.
	 */
	public static final String GLARE_PERCENTAGE_4F = "cfc_glare_percentage";
	public static final String NO_OF_FINGER_TO_VERIFY_4F = "cfc_no_of_finger_to_verify";
}
