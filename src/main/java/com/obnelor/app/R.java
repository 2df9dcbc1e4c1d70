package com.obnelor.app;

public final class R
{
  private R()
  {
  }

  public static final class color
  {
    public static int decryptor_button_background=2131034159;
    public static int decryptor_button_text=2131034160;
    public static int decryptor_input_stroke=2131034161;
    public static int export_button_text=2131034206;
    public static int launcher_accent=2131034211;
    public static int launcher_background=2131034212;
    public static int launcher_text=2131034213;

    private color()
    {
    }
  }

  public static final class drawable
  {
    public static int ic_launcher_background=2131165328;
    public static int ic_launcher_foreground=2131165329;

    private drawable()
    {
    }
  }

  public static final class id
  {
    public static int betaNoticeText=2131230812;
    public static int bottomPanel=2131230815;
    public static int cameraSwitchButton=2131230823;
    public static int cancelExportButton=2131230824;
    public static int chooseExportFolderButton=2131230837;
    public static int controlsLimit=2131230855;
    public static int controlsScroll=2131230856;
    public static int decryptFileNameEditText=2131230869;
    public static int decryptInfoText=2131230870;
    public static int decryptPasswordEditText=2131230871;
    public static int decryptStatsText=2131230872;
    public static int decryptTogglePasswordButton=2131230873;
    public static int decryptorButton=2131230874;
    public static int decryptorCancelButton=2131230875;
    public static int decryptorChooseButton=2131230876;
    public static int decryptorCloseButton=2131230877;
    public static int decryptorForm=2131230878;
    public static int decryptorOpenButton=2131230879;
    public static int decryptorPasswordEditText=2131230880;
    public static int decryptorPrivacyText=2131230881;
    public static int decryptorProgress=2131230882;
    public static int decryptorSaveButton=2131230883;
    public static int decryptorScroll=2131230884;
    public static int decryptorSegmentText=2131230885;
    public static int decryptorSelectedText=2131230886;
    public static int decryptorStatusText=2131230887;
    public static int deleteButton=2131230889;
    public static int deleteOriginalCheckBox=2131230890;
    public static int deleteSelectedButton=2131230891;
    public static int discardRecordingButton=2131230906;
    public static int emptyText=2131230926;
    public static int encryptButton=2131230927;
    public static int exportButton=2131230936;
    public static int exportControls=2131230937;
    public static int exportFolderText=2131230938;
    public static int exportProgress=2131230939;
    public static int exportProgressText=2131230940;
    public static int exportSelectedButton=2131230941;
    public static int fileInfoText=2131230943;
    public static int fileNameEditText=2131230944;
    public static int fileNameText=2131230945;
    public static int fileSelectedCheckBox=2131230946;
    public static int filesButton=2131230947;
    public static int filesRecyclerView=2131230948;
    public static int generatePasswordButton=2131230968;
    public static int languageButton=2131231002;
    public static int openButton=2131231093;
    public static int passwordEditText=2131231117;
    public static int previewView=2131231129;
    public static int privatePreview=2131231130;
    public static int proBottomPanel=2131231131;
    public static int proButton=2131231132;
    public static int proCameraSwitchButton=2131231133;
    public static int proDecryptorButton=2131231134;
    public static int proDeleteButton=2131231135;
    public static int proExportButton=2131231136;
    public static int proFileInfoText=2131231137;
    public static int proFileNameEditText=2131231138;
    public static int proFileNameText=2131231139;
    public static int proFilesButton=2131231140;
    public static int proFilesEmptyText=2131231141;
    public static int proFilesRecyclerView=2131231142;
    public static int proGeneratePasswordButton=2131231143;
    public static int proOpenButton=2131231144;
    public static int proOpenInfoText=2131231145;
    public static int proOpenPasswordEditText=2131231146;
    public static int proOpenTogglePasswordButton=2131231147;
    public static int proPasswordEditText=2131231148;
    public static int proPasswordInfoText=2131231149;
    public static int proPlaybackStatusText=2131231150;
    public static int proPlaybackTitleText=2131231151;
    public static int proPreviewView=2131231152;
    public static int proRecordButton=2131231153;
    public static int proSegmentLengthEditText=2131231154;
    public static int proSelectedCheckBox=2131231155;
    public static int proSettingsButton=2131231156;
    public static int proSettingsSummaryText=2131231157;
    public static int proStartInfoText=2131231158;
    public static int proStartStatsText=2131231159;
    public static int proStatusText=2131231160;
    public static int proStopButton=2131231161;
    public static int proStrictVerificationCheckBox=2131231162;
    public static int proStrictVerificationInfoText=2131231163;
    public static int proTitleText=2131231164;
    public static int proTogglePasswordButton=2131231165;
    public static int proVideoView=2131231166;
    public static int proWarningText=2131231167;
    public static int recordButton=2131231172;
    public static int recordingStatsText=2131231173;
    public static int regularModeButton=2131231175;
    public static int selectAllCheckBox=2131231204;
    public static int selectionCountText=2131231207;
    public static int statusText=2131231242;
    public static int stopButton=2131231244;
    public static int togglePasswordButton=2131231284;

    private id()
    {
    }
  }

  public static final class layout
  {
    public static int activity_decryptor=2131427356;
    public static int activity_file_list=2131427357;
    public static int activity_main=2131427358;
    public static int activity_pro=2131427359;
    public static int activity_pro_files=2131427360;
    public static int activity_pro_playback=2131427361;
    public static int dialog_decrypt_options=2131427378;
    public static int dialog_pro_open=2131427379;
    public static int dialog_pro_settings=2131427380;
    public static int dialog_pro_start=2131427381;
    public static int dialog_recording_options=2131427382;
    public static int item_file_entry=2131427385;
    public static int item_pro_file_entry=2131427386;
    public static int view_export_controls=2131427448;

    private layout()
    {
    }
  }

  public static final class mipmap
  {
    public static int ic_launcher=2131558400;
    public static int ic_launcher_round=2131558401;

    private mipmap()
    {
    }
  }

  public static final class string
  {
    public static int app_name=2131689500;
    public static int beta_notice=2131689502;
    public static int camera_back_button=2131689516;
    public static int camera_error=2131689517;
    public static int camera_front_button=2131689518;
    public static int camera_start_failed=2131689519;
    public static int camera_starting=2131689520;
    public static int cancel_button=2131689521;
    public static int decrypt_existing_button=2131689526;
    public static int decrypt_export_button=2131689527;
    public static int decrypt_export_dialog_message=2131689528;
    public static int decrypt_export_name_hint=2131689529;
    public static int decrypt_export_quick_button=2131689530;
    public static int decrypt_info_message=2131689531;
    public static int decrypt_options_title=2131689532;
    public static int decrypt_password_required=2131689533;
    public static int decrypt_preview_button=2131689534;
    public static int decrypted_export_quick_success=2131689535;
    public static int decrypted_file_empty=2131689536;
    public static int decryption_exported=2131689537;
    public static int decryption_failed_detail=2131689538;
    public static int decryption_failed_safe=2131689539;
    public static int decryption_preview_ready=2131689540;
    public static int decryptor_background_closed=2131689541;
    public static int decryptor_button=2131689542;
    public static int decryptor_choose_file=2131689543;
    public static int decryptor_close=2131689544;
    public static int decryptor_close_confirm=2131689545;
    public static int decryptor_close_title=2131689546;
    public static int decryptor_closed=2131689547;
    public static int decryptor_error=2131689548;
    public static int decryptor_exit_export_started=2131689549;
    public static int decryptor_exit_saved=2131689550;
    public static int decryptor_exit_unsaved=2131689551;
    public static int decryptor_export_confirm=2131689552;
    public static int decryptor_export_confirm_title=2131689553;
    public static int decryptor_export_error=2131689554;
    public static int decryptor_export_warning=2131689555;
    public static int decryptor_exporting=2131689556;
    public static int decryptor_intro=2131689557;
    public static int decryptor_no_file=2131689558;
    public static int decryptor_open=2131689559;
    public static int decryptor_password_hint=2131689560;
    public static int decryptor_playback_error=2131689561;
    public static int decryptor_preparing=2131689562;
    public static int decryptor_progress=2131689563;
    public static int decryptor_ready=2131689564;
    public static int decryptor_save=2131689565;
    public static int decryptor_saved=2131689566;
    public static int decryptor_segment=2131689567;
    public static int decryptor_selected_file=2131689568;
    public static int decryptor_session_expired=2131689569;
    public static int decryptor_source_error=2131689570;
    public static int decryptor_stay=2131689571;
    public static int decryptor_title=2131689572;
    public static int decryptor_warning=2131689573;
    public static int decryptor_warning_accept=2131689574;
    public static int decryptor_warning_title=2131689575;
    public static int delete_cancelled_summary=2131689576;
    public static int delete_confirm_button=2131689577;
    public static int delete_failed_files=2131689578;
    public static int delete_file_button=2131689579;
    public static int delete_file_message=2131689580;
    public static int delete_file_title=2131689581;
    public static int delete_more_files=2131689582;
    public static int delete_original_after_encrypt=2131689583;
    public static int delete_progress=2131689584;
    public static int delete_selected=2131689585;
    public static int delete_selected_message=2131689586;
    public static int delete_selected_title=2131689587;
    public static int delete_summary=2131689588;
    public static int discard_recording_button=2131689589;
    public static int dont_encrypt_button=2131689590;
    public static int encrypt_button=2131689591;
    public static int encrypt_existing_button=2131689592;
    public static int encrypted_and_deleted=2131689593;
    public static int encrypted_badge=2131689594;
    public static int encrypted_create_failed=2131689595;
    public static int encrypted_file_empty=2131689596;
    public static int encrypted_name_format=2131689597;
    public static int encrypted_without_deleting_original=2131689598;
    public static int encrypting_file=2131689599;
    public static int encryption_complete=2131689600;
    public static int encryption_error=2131689601;
    public static int encryption_failed_detail=2131689602;
    public static int encryption_failed_safe=2131689603;
    public static int export_cancelled_summary=2131689606;
    public static int export_choose_folder=2131689607;
    public static int export_choose_place_button=2131689608;
    public static int export_dialog_message=2131689609;
    public static int export_dialog_title=2131689610;
    public static int export_failed_files=2131689611;
    public static int export_file_button=2131689612;
    public static int export_folder_unavailable=2131689613;
    public static int export_folder_unset=2131689614;
    public static int export_folder_value=2131689615;
    public static int export_picker_unavailable=2131689616;
    public static int export_progress=2131689617;
    public static int export_quick_button=2131689618;
    public static int export_select_all=2131689619;
    public static int export_select_file=2131689620;
    public static int export_selected=2131689621;
    public static int export_selected_count=2131689622;
    public static int export_selection_hint=2131689623;
    public static int export_summary=2131689624;
    public static int file_delete_failed=2131689628;
    public static int file_deleted=2131689629;
    public static int file_export_failed=2131689630;
    public static int file_exported=2131689631;
    public static int file_info_format=2131689632;
    public static int file_missing=2131689633;
    public static int file_name_hint=2131689634;
    public static int file_saved_without_encryption=2131689635;
    public static int files_access_limited=2131689636;
    public static int files_button=2131689637;
    public static int files_empty=2131689638;
    public static int files_storage_info=2131689639;
    public static int files_title=2131689640;
    public static int finishing_recording=2131689641;
    public static int generate_password_button=2131689642;
    public static int hide_password_button=2131689644;
    public static int lang_chinese=2131689647;
    public static int lang_english=2131689648;
    public static int lang_french=2131689649;
    public static int lang_german=2131689650;
    public static int lang_polish=2131689651;
    public static int lang_russian=2131689652;
    public static int language_button=2131689653;
    public static int language_dialog_title=2131689654;
    public static int missing_last_recording=2131689693;
    public static int missing_source=2131689694;
    public static int missing_target=2131689695;
    public static int need_permissions=2131689758;
    public static int no_active_recording=2131689759;
    public static int open_file_button=2131689760;
    public static int original_delete_failed=2131689761;
    public static int password_helper=2131689762;
    public static int password_hint=2131689763;
    public static int password_required=2131689764;
    public static int playback_app_missing=2131689770;
    public static int preview_app_missing=2131689771;
    public static int preview_button=2131689772;
    public static int preview_file_missing=2131689773;
    public static int preview_only_mp4=2131689774;
    public static int pro_button=2131689775;
    public static int pro_create_recording_failed=2131689776;
    public static int pro_device_too_slow=2131689777;
    public static int pro_export_dialog_message=2131689778;
    public static int pro_files_button=2131689779;
    public static int pro_files_empty=2131689780;
    public static int pro_files_storage_info=2131689781;
    public static int pro_files_title=2131689782;
    public static int pro_finalize_failed=2131689783;
    public static int pro_finalizing=2131689784;
    public static int pro_mode_title=2131689785;
    public static int pro_mode_warning=2131689786;
    public static int pro_open_button=2131689787;
    public static int pro_open_dialog_title=2131689788;
    public static int pro_open_info=2131689789;
    public static int pro_password_helper=2131689790;
    public static int pro_playback_finished=2131689791;
    public static int pro_playback_segment_status=2131689792;
    public static int pro_playback_title=2131689793;
    public static int pro_playback_title_named=2131689794;
    public static int pro_ready=2131689795;
    public static int pro_record_button=2131689796;
    public static int pro_recording_active=2131689797;
    public static int pro_recording_finished=2131689798;
    public static int pro_recording_saved_to_private=2131689799;
    public static int pro_recording_starting=2131689800;
    public static int pro_save_settings_button=2131689801;
    public static int pro_segment_encrypt_failed=2131689802;
    public static int pro_segment_encrypted=2131689803;
    public static int pro_segment_length_hint=2131689804;
    public static int pro_segment_start_failed=2131689805;
    public static int pro_settings_button=2131689806;
    public static int pro_settings_info=2131689807;
    public static int pro_settings_summary=2131689808;
    public static int pro_settings_title=2131689809;
    public static int pro_start_button=2131689810;
    public static int pro_start_dialog_title=2131689811;
    public static int pro_start_info=2131689812;
    public static int pro_start_stats=2131689813;
    public static int pro_strict_disabled=2131689814;
    public static int pro_strict_enabled=2131689815;
    public static int pro_strict_verification=2131689816;
    public static int pro_strict_verification_info=2131689817;
    public static int ready_to_record=2131689818;
    public static int record_button=2131689819;
    public static int recording_dialog_message=2131689820;
    public static int recording_discard_failed=2131689821;
    public static int recording_discarded=2131689822;
    public static int recording_error=2131689823;
    public static int recording_in_progress=2131689824;
    public static int recording_not_saved=2131689825;
    public static int recording_options_title=2131689826;
    public static int recording_saved=2131689827;
    public static int recording_stats=2131689828;
    public static int regular_mode_button=2131689829;
    public static int rename_failed=2131689830;
    public static int show_password_button=2131689835;
    public static int source_open_failed=2131689838;
    public static int stop_button=2131689840;
    public static int target_open_failed=2131689841;
    public static int unknown_error=2131689842;

    private string()
    {
    }
  }

  public static final class style
  {
    public static int Theme_Video10K=2131755636;

    private style()
    {
    }
  }

  public static final class xml
  {
    public static int backup_rules=2131886080;
    public static int data_extraction_rules=2131886081;
    public static int file_paths=2131886082;
    public static int locales_config=2131886083;

    private xml()
    {
    }
  }
}
