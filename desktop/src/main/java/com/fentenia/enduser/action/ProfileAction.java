/*
 * Handles the end-user profile page. execute picks one handler by the act value, and each handler
 * takes request data from bound public fields or straight from the servlet request. It then calls
 * the user DAO and fills result fields or a redirect URL for the view. Uploaded pictures are saved
 * and resized in the user's web data folder before the stored photo path is updated. E-mail and
 * password handlers collect outcomes in string maps under succeed and error keys, and adding or
 * revalidating an address starts a background thread that mails a link carrying an encoded key.
 */
package com.fentenia.enduser.action;

import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;
import com.common.server.DBUtils;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.FilePath;
import com.common.utils.StringUtils;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;
import com.fentenia.util.ImageAdjuster;
import com.fentenia.util.SimpleEncrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.struts2.ServletActionContext;

public class ProfileAction extends BaseAction {

	public static final String ACT_EMAIL = "email";
	public static final String ACT_EDIT = "edit";
	public static final String ACT_UPLOAD = "upload";
	public static final String ACT_PASSWORD = "password";
	public static final String REDIRECT = "redirect";

	/**
	 * Time zone ID from the edit form; when it is null, executeEdit leaves the user's time zone
	 * settings unchanged.
	 */
	public String timezone;

	{
		tabs.put("profile", " active");
	}

	@Override
	public String execute() {
		// Comparing with the constant first keeps a null act from throwing; unknown or missing act
		// values fall through to the plain success result.
		if (ACT_EMAIL.equals(act))
			return executeEmail();
		else if (ACT_EDIT.equals(act))
			return executeEdit();
		else if (ACT_UPLOAD.equals(act))
			return executeUpload();
		else if (ACT_PASSWORD.equals(act))
			return executePassword();

		return "success";
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}

	/**
	 * -1 means no expiry mode was chosen; any other value together with a non-null expireDate
	 * makes executeEdit store that date as the password expiry.
	 */
	public int expireDateMode = -1;
	public Date expireDate;
	/**
	 * Target URL for the redirect result; the upload handler puts its outcome into it as a numeric
	 * result code.
	 */
	public String backURL;

	public void setExpireDateMode(int mode) {
		expireDateMode = mode;
	}

	public void setExpiredDate(Date date) {
		expireDate = date;
	}

	/**
	 * Uploaded picture as a temporary file; executeUpload reads it together with the client file
	 * name below.
	 */
	public File userPicture;
	private String userPictureFileName;
	private String userPictureContentType;

	public void setUserPicture(File userPicture) {
		this.userPicture = userPicture;
	}

	public void setUserPictureFileName(String fileName) {
		this.userPictureFileName = fileName;
	}

	public void setAttachContentType(String type) {
		this.userPictureContentType = type;
	}

	/**
	 * Returns redirect in every case, with backURL carrying result 0 on success, 1 with no file, 2
	 * when a file cannot be opened, 3 on other I/O errors and 4 when the DAO rejects the photo
	 * path.
	 */
	public String executeUpload() {
		if (userPicture == null) {
			backURL = "ajax.do?act=picture&result=1";
		} else {
			String fileName = userPictureFileName;
			// Example: photo.png gives png, turned into .png, so the saved copy is thumb.png; a
			// name without an extension gives an empty extension and the copy is plain thumb.
			String extName = FilenameUtils.getExtension(fileName);
			if (extName != null && extName.length() > 0)
				extName = "." + extName;
			String nFileName = "thumb" + extName;
			// The inner try closes both streams before ImageAdjuster opens the saved file, so the
			// conversion reads the complete copy.
			try {
				try (FileOutputStream out = new FileOutputStream(
						ServerConfig.getInstance().getUserWebDataPath(user)
								+ "/" + nFileName);
						FileInputStream in = new FileInputStream(userPicture)) {
					IOUtils.copy(in, out);
				}
				ImageAdjuster imgAdjuster = new ImageAdjuster(ServerConfig
						.getInstance().getUserWebDataPath(user)
						+ "/" + nFileName);
				// Target equals source, so the first convert rewrites the saved thumb file in
				// place.
				imgAdjuster.setTargetName(imgAdjuster.getSourceName());
				imgAdjuster.convert();
				// small 32x32 variant
				imgAdjuster.setWidth(32);
				imgAdjuster.setHeight(32);
				// The small copy's extension is taken from the client name after its last dot, so
				// photo.png yields thumb_sm.png.
				extName = fileName.substring(1 + fileName.lastIndexOf("."));
				imgAdjuster.setTargetName(ServerConfig.getInstance()
						.getUserWebDataPath(user)
						+ "/"
						+ "thumb_sm." + extName);
				imgAdjuster.convert();

				// The stored path is relative: customer base directory, then a directory derived
				// from the user ID, then the file name, rather than the absolute web data path
				// written above.
				String attachName = FilePath.getBaseDirectory(getCustomerId())
						+ "/" + FilePath.getBaseDirectory(user.getId(), 3)
						+ "/" + nFileName;
				if (DaoManager.getInstance().getUserDao(user.getCustomerID())
						.updatePhoto(user.getName(), attachName))
					backURL = "ajax.do?act=picture&result=0";
				else {
					backURL = "ajax.do?act=picture&result=4";
				}
			} catch (FileNotFoundException e) {
				backURL = "ajax.do?act=picture&result=2";
				_logger.error("", e);
			} catch (IOException e) {
				backURL = "ajax.do?act=picture&result=3";
				_logger.error("", e);
			}
		}
		return REDIRECT;
	}

	/**
	 * Only a request with do=submit saves; any other request just shows the edit form via success.
	 */
	public String executeEdit() {
		HttpServletRequest request = ServletActionContext.getRequest();
		String sdo = request.getParameter("do");
		if ("submit".equals(sdo)) {

			// Example: mode 0 with a date stores its epoch milliseconds; mode -1 or a missing date
			// stores -1.
			if (expireDateMode != -1 && expireDate != null)
				user.setPasswordExpireTime(expireDate.getTime());
			else
				user.setPasswordExpireTime(-1);
			if(timezone!=null)
			{
				TimeZoneData tzd = new TimeZoneData(timezone);
				// getOffset includes daylight saving at the current instant, so the stored minutes
				// reflect today's offset; an unrecognized ID gives GMT and offset 0 while the raw
				// ID is still saved.
				TimeZone tz = TimeZone.getTimeZone(timezone);
				int offset = tz.getOffset(new Date().getTime());
				user.setTimeZoneData(tzd);
				user.setTimezoneID(timezone);
				// Milliseconds to minutes: an offset of 3600000 gives 60.
				user.setTimezoneOffset(offset/1000/60);
			}
			
			DaoManager.getInstance().getUserDao(getCustomerId())
					.modifyUser(user);
			backURL = "profile.do";
			return REDIRECT;
		}
		return "success";
	}

	/**
	 * Outcome of the last e-mail operation, read by the email view; created lazily in executeEmail
	 * and also written by sendValidationMail.
	 */
	public Map<String, String> emailResult;

	public Map<String, String> getEmailResult() {
		return emailResult;
	}

	public List<UserEmail> userEmails;

	public List<UserEmail> getUserEmails() {
		return userEmails;
	}

	/**
	 * Each do value handles one operation and all return the email result; add, delete, primary
	 * and validation need a non-blank email parameter, delete and primary also need a numeric id,
	 * and emails loads the user's address list.
	 */
	public String executeEmail() {
		if (emailResult == null) {
			emailResult = new HashMap<String, String>();
		}
		HttpServletRequest request = ServletActionContext.getRequest();
		String email = request.getParameter("email");
		String sdo = request.getParameter("do");
		if ("add".equals(sdo)) {
			if (email != null && email.trim().length() != 0) {
				UserEmail userEmail = new UserEmail();
				userEmail.setEmail(email);
				userEmail.setCustomerID(user.getCustomerID());
				userEmail.setUser(user.getId());
				try {
					// The validation mail is sent only when the DAO returns a stored address; a
					// null return leaves no succeed entry in the map.
					if (DaoManager.getInstance().getUserDao(user.getCustomerID())
							.addUserEmail(userEmail) != null) {
						sendValidationMail(userEmail, request);
						emailResult.put("succeed", "true");
					}
						
				} catch (Exception e) {
					emailResult.put("succeed", "false");
					emailResult.put("error", e.getMessage());
					_logger.error("",e);
				}
			} else {
				emailResult.put("succeed", "false");
				emailResult.put("error", "Invalid Email Address");
			}
		} else if ("delete".equals(sdo)) {
			if (email != null && email.trim().length() != 0) {
				UserEmail userEmail = new UserEmail();
				userEmail.setEmail(email);
				userEmail.setCustomerID(user.getCustomerID());
				userEmail.setUser(user.getId());
				String sid = request.getParameter("id");
				try {
					// A missing id parameter also lands in the catch, since Long.parseLong(null)
					// throws NumberFormatException.
					userEmail.setID(Long.parseLong(sid));
					if (DaoManager.getInstance()
							.getUserDao(userEmail.getCustomerID())
							.deleteUserEmail(userEmail))
						emailResult.put("succeed", "true");
					else
						emailResult.put("succeed", "false");
				} catch (NumberFormatException nfe) {
					emailResult.put("succeed", "false");
					emailResult.put("error", "Invalid email ID");
				}
			} else {
				emailResult.put("succeed", "false");
				emailResult.put("error", "Invalid Email Address");
			}
		} else if ("primary".equals(sdo)) {
			if (email != null && email.trim().length() != 0) {
				UserEmail userEmail = new UserEmail();
				userEmail.setEmail(email);
				userEmail.setCustomerID(user.getCustomerID());
				userEmail.setUser(user.getId());
				String sid = request.getParameter("id");
				try {
					userEmail.setID(Long.parseLong(sid));
					if (DaoManager.getInstance()
							.getUserDao(userEmail.getCustomerID())
							.setPrimaryEmail(userEmail))
						emailResult.put("succeed", "true");
					else
						emailResult.put("succeed", "false");
				} catch (NumberFormatException nfe) {
					emailResult.put("succeed", "false");
					emailResult.put("error", "Invalid email ID");
				}
			} else {
				emailResult.put("succeed", "false");
				emailResult.put("error", "Invalid Email Address");
			}
		} else if ("validation".equals(sdo)) {
			if (email != null && email.trim().length() != 0) {
				UserEmail userEmail = new UserEmail();
				userEmail.setEmail(email);
				userEmail.setCustomerID(user.getCustomerID());
				userEmail.setUser(user.getId());
				// Resends the link for an address without touching stored addresses; no ID is set
				// here.
				if (sendValidationMail(userEmail, request)){
					emailResult.put("succeed", "true");
				} else{
					emailResult.put("succeed", "false");
				}
			} else {
				emailResult.put("succeed", "false");
				emailResult.put("error", "Invalid Email Address");
			}
		} else if ("emails".equals(sdo)) {
			userEmails = DaoManager.getInstance().getUserDao(getCustomerId())
					.getUserEmails(user.getId());
		}

		return "email";
	}

	/**
	 * Requires emailResult to exist, which executeEmail ensures first. Returns false with an error
	 * entry when the address, the primary SMTP settings or a notification for the request's
	 * language is missing; true means only that the sending thread started, since send failures
	 * happen later and never reach emailResult.
	 */
	public boolean sendValidationMail(final UserEmail userEmail,
			HttpServletRequest request) {
		if (userEmail == null || userEmail.getEmail() == null) {
			emailResult.put("error", "Invalid Email");
			return false;
		}
		final SMTPSettings smtp = DaoManager.getInstance().getCustomerDao()
				.getPrimarySMTP();
		if (smtp == null) {
			emailResult.put("error", "No SMTP found");
			return false;
		}
		// Notifications are keyed by language code, so a browser locale of en-US looks up en.
		final String lang = request.getLocale().getLanguage();
		Map<String, EmailNotification> notifications = DaoManager
				.getInstance()
				.getCustomerDao()
				.getGeneralNotifications(userEmail.getCustomerID(), 2);
		final EmailNotification notification = notifications == null ? null
				: notifications.get(lang);
		if (notification == null) {
			emailResult.put("error", "No notification found");
			return false;
		}

		// the mail is sent in the background
		Thread t = new Thread(new Runnable() {
			// Runs on its own thread and may run after the request has finished; it reads the
			// action's user field for the $user placeholder.
			public void run() {
				MailSender sender = new MailSender(smtp);
				String[] recipients = new String[] { userEmail.getEmail() };

				String body = notification.getContent();
				String lnk = ServerSettings.getInstance().getServerHome();
				// The key joins customer ID, user ID, address and the current time in milliseconds
				// with tabs before SimpleEncrypt encodes it, so each link sent differs.
				String vk = SimpleEncrypt.getInstance().strCode(userEmail.getCustomerID() + "\t"
						+ userEmail.getUser() + "\t" + userEmail.getEmail()
						+ "\t" + new Date().getTime());
				try {
					// URL-encoding lets the encoded key travel as a query value; if encoding
					// fails, the unencoded key is used.
					vk = URLEncoder.encode(vk, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					_logger.error("",e);
				}
				lnk += "helpdesk.html?act=ev&k=" + vk;
				// The c parameter with the customer's URL tail is added only for customer IDs
				// above zero.
				if (userEmail.getCustomerID() > 0)
					lnk += "&c="
							+ DBUtils.getCustomer(userEmail.getCustomerID())
									.getUrlTail();
				// Fills the $url and $user placeholders in the notification body before sending it
				// as UTF-8 HTML.
				body = ServerUtils.replaceURL(body, "$url", lnk);
				body = StringUtils.replaceString(body, "$user", user.getName());
				sender.sendMail(recipients, notification.getSubject(), body,
						"text/html;charset=UTF-8", null);
			}
		});
		t.start();

		return true;
	}

	public Map<String, String> changePasswordResult;
	/**
	 * Expected as old, new and confirmation password, in that order.
	 */
	public String[] passwords;

	public Map<String, String> getChangePasswordResult() {
		return changePasswordResult;
	}

	public void setPasswords(String[] passwords) {
		this.passwords = passwords;
	}

	/**
	 * Checks run in order and the first failure sets succeed to false with a message key as the
	 * error: wrong count, old password mismatch, blank new password, then confirmation mismatch.
	 */
	public String executePassword() {
		if (changePasswordResult == null)
			changePasswordResult = new HashMap<String, String>();
		if (passwords == null || passwords.length != 3) {
			changePasswordResult.put("succeed", "false");
			changePasswordResult.put("error", "wrong.passwords");
		} else if (!user.getPassword().equals(passwords[0])) {
			changePasswordResult.put("succeed", "false");
			changePasswordResult.put("error", "old.password.error");
		} else if (passwords[1] == null || passwords[1].trim().length() == 0) {
			changePasswordResult.put("succeed", "false");
			changePasswordResult.put("error", "new.password.error");
		} else if (!passwords[1].equals(passwords[2])) {
			changePasswordResult.put("succeed", "false");
			changePasswordResult.put("error", "password.mismatch");
		} else {
			// The new password is set on the user before the DAO call, so the in-memory user
			// already holds it even when changePassword returns null.
			user.setPassword(passwords[1]);
			User u = DaoManager.getInstance().getUserDao(user.getCustomerID())
					.changePassword(user);
			if (u != null)
				changePasswordResult.put("succeed", "true");
			else {
				changePasswordResult.put("succeed", "false");
				changePasswordResult.put("error", "change.password.failed");
			}
		}

		return "password";
	}

}
