/*
 * Declares the desktop client's localized user-facing strings: prompts, validation warnings,
 * failure notices and status texts. GWT.create builds an implementation of this interface at
 * compile time, and each method returns its text for the current locale. Callers reach every
 * message through the shared INSTANCE constant rather than creating their own. Methods with
 * parameters insert the given values into their message text.
 */
package com.allarel.web.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

public interface DesktopMessages extends Messages {

	/**
	 * GWT.create is resolved by the GWT compiler's deferred binding, so this constant works only
	 * in compiled client code; creating it once here lets all callers share one generated object.
	 */
	public static final DesktopMessages INSTANCE = GWT.create(DesktopMessages.class);

	/**
	 * Each method name is the default key into the localized message resources, so renaming a
	 * method needs a matching resource entry under the new name; no-argument methods return fixed
	 * text.
	 */
	public String confirm();
	public String command_sent();
	/**
	 * The minutes or hours argument fills the {0} placeholder of its pattern, so after_minutes(5)
	 * yields the localized pattern with 5 in that slot.
	 */
	public String after_minutes(int minutes);
	public String after_hours(int hours);
	public String port_exists();
	public String url_exists();
	public String customer_exists();
	public String file_exists();
	public String executable_exists();
	public String user_exists();
	public String directory_exists();
	public String property_exists();
	public String agent_offline();
	public String package_not_support_uninstallation();
	public String test_mail_content();
	public String destination_directory_not_exist();
	public String signed_in_with_another_user();
	public String please_configure_firewall_action();
	public String failed_to_apply_license();
	public String failed_to_get_data();
	public String failed_to_send_command();
	public String source_file_not_exist();
	public String select_variable_scope();
	public String search_fields_invalid();
	public String failed_to_send_test_mail_by_secondary_smtp();
	public String uploading_files();
	public String server_down();
	public String no_condition_specified();
	public String wrong_email();
	public String select_at_least_one_day_in_a_week();
	public String only_one_user_is_allowed_in_free_edition();
	public String please_configure_firewall_action_or_port_action();
	public String processing();
	public String schedule_setting_scope();
	public String please_select_a_port();
	public String new_user_is_not_allowed_under_current_license();
	public String requires_a_msi_file();
	public String test_mail_sent_successfully_by_secondary_smtp_server();
	public String customer_name_user_name_and_password_are_required();
	public String invalid_request_url();
	public String wrong_address();
	public String wrong_port();
	public String select_at_least_one_month();
	public String service_has_been_added();
	public String port_has_been_added();
	public String warning_user_name_and_password_are_required();
	public String warning_failed_to_login();
	public String customer_not_exist();
	/**
	 * fileName is inserted as argument {0}, so the warning shows the conflicting file's name.
	 */
	public String file_with_name_exists(String fileName);
	public String unknown_kb_number();
	public String take_effect_after_user_relogin();
	public String failed_to_delete_file(String fileName);
	public String please_select_schedule_type();
	public String wrong_mac_address();
	public String creating_customer();
	public String please_select_hard_disk_volume();
	public String no_device_selected();
	public String requires_agent_online();
	/**
	 * groupName fills the placeholder the same way, so the warning names the group that already
	 * exists.
	 */
	public String group_exists_with_name(String groupName);
	public String failed_to_send_test_mail_by_primary_smtp();
	public String wrong_server_info();
	/**
	 * These four counters take an int count with no plural annotation, so one pattern serves every
	 * count, including zero and one.
	 */
	public String hardware_added(int count);
	public String hardware_removed(int count);
	public String software_added(int count);
	public String software_removed(int count);
	public String destination_same_as_source();
	public String at_least_one_customer_required();
	public String select_computers_as_group();
	public String file_not_exist();
	public String please_add_task();
	public String please_configure_at_least_one_setting();
	public String please_select_permission_settings();
	public String please_input_the_email_address_to_receive_test_mail();
	public String cannot_be_modified();
	public String please_select_an_operation();
	public String please_select_computers();
	public String settings_exist();
	public String applied_to_new_agents();
	public String subkey_example();
	public String no_condition_checked_in_some_field_set();
	public String please_add_targets();
	public String please_select_one_day();
	public String new_password_and_confirm_password_do_not_match();
	public String user_role_unknown();
	public String passwords_do_not_match();
	public String smtp_server_is_required_for_email_notification_function();
	public String test_mail_sent_successfully_by_primary_smtp_server();
	public String program_file_to_be_disallowed();
	public String please_select_one_task();
	public String select_at_least_one_target();
	public String please_input_name_of_the_directory_to_be_created();
	public String please_input_the_new_name();
	public String license_applied_and_refreshing_required();
	public String default_username_password();
}
