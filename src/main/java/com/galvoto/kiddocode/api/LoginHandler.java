/*
 * Turns a login response into a Project and hands it, with the tag given at construction, to each
 * registered ProjectListener. A network error, a non-"success" result or a JSON parse failure all
 * go to onProjectError with that same tag. Only ProjectListener instances are called.
 */
package com.galvoto.kiddocode.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvoto.kiddocode.model.Project;

public class LoginHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {
	
	/**
	 * The tag is kept in the inherited field and passed back unchanged with every callback.
	 */
	public LoginHandler (Object tag) {
		this.tag = tag;
	}

	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof ProjectListener)
				((ProjectListener)l).onProjectError(error.toString(), tag);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			String result = response.getString("result");

			if (result.equals ("success")) {
				// tokenId, userId, username, userDisplayName and role are required. If one is
				// missing, JSONException is thrown, no Project is built and listeners get
				// onProjectError with the exception message.
				String token = response.getString("tokenId");
				String userId = response.getString("userId");
				String userName = response.getString("username");
				String userDisplayName = response.getString("userDisplayName");
				// Stays null when the response has no userImageUrl key.
				String userImage = null;

				if (response.has("userImageUrl"))
					userImage = response.getString("userImageUrl");

				String teacherOrStudent = response.getString("role");
				// These are the defaults used when a key is absent: language "en" and every
				// feature flag off.
				String lang = "en";
				boolean enableQRCode = false;
				boolean enableOpenBlocksFile = false;
				boolean enableOpenBlocksFileFromQRCode = false;
				boolean enableSaveBlocksFile = false;
				boolean enableShowBlocksFileAsQRCode = false;
				boolean enableRobot = false;
				boolean enableRobotCalibration = false;

				if (response.has("lang"))
					lang = response.getString("lang");

				// Boolean.valueOf is true only for the text "true" in any letter case, so a value
				// such as "yes" or "1" leaves the flag false.
				if (response.has("enableQRCode"))
					enableQRCode = Boolean.valueOf(response.getString("enableQRCode")).booleanValue();

				if (response.has("enableOpenBlocksFile"))
					enableOpenBlocksFile = Boolean.valueOf(response.getString("enableOpenBlocksFile")).booleanValue();

				if (response.has("enableOpenBlocksFileFromQRCode"))
					enableOpenBlocksFileFromQRCode = Boolean.valueOf(response.getString("enableOpenBlocksFileFromQRCode")).booleanValue();

				if (response.has("enableSaveBlocksFile"))
					enableSaveBlocksFile = Boolean.valueOf(response.getString("enableSaveBlocksFile")).booleanValue();

				if (response.has("enableShowBlocksFileAsQRCode"))
					enableShowBlocksFileAsQRCode = Boolean.valueOf(response.getString("enableShowBlocksFileAsQRCode")).booleanValue();

				if (response.has("enableRobot"))
					enableRobot = Boolean.valueOf(response.getString("enableRobot")).booleanValue();

				if (response.has("enableRobotCalibration"))
					enableRobotCalibration = Boolean.valueOf(response.getString("enableRobotCalibration")).booleanValue();

				// Values are passed by position, so userName must stay ahead of userId and the
				// flags must stay in this order.
				Project project = new Project(token,
						userName, userId, userDisplayName,
						userImage, teacherOrStudent, lang,
						enableQRCode, enableOpenBlocksFile,
						enableOpenBlocksFileFromQRCode,
						enableSaveBlocksFile, enableShowBlocksFileAsQRCode,
						enableRobot, enableRobotCalibration);

				for (ApiListener l : listeners) {
					if (l instanceof ProjectListener)
						((ProjectListener)l).onProjectLoaded(project, tag);
				}
			}
			else {
				// Any result other than "success" is itself passed as the error text.
				for (ApiListener l : listeners) {
					if (l instanceof ProjectListener)
						((ProjectListener)l).onProjectError(result, tag);
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			for (ApiListener l : listeners) {
				if (l instanceof ProjectListener)
					((ProjectListener)l).onProjectError(e.getLocalizedMessage(), tag);
			}
		}
	}
}
