/*
 * Parses the login provisioning JSON into the shared UserInfo and a name-sorted Project list, and
 * publishes both on NVContext. handleData copies provision.userDetail into encrypted preferences.
 * When a subscriber object is present, it also copies the status and subscriber fields into the
 * UserInfo, records the user id in DataStore, and builds one Project per entry of
 * projects.project. Only resetUserInfo creates the UserInfo object, so it must be called before
 * handleData. The singleton keeps userinfo, status and message between calls.
 */
package com.fennovan;

import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;
import com.fennovan.storage.DataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	private final String classtag = JSONParser.class.getName();;
	private String status;
	private String message;
	
	private UserInfo userinfo;
	private Project project;

	private static JSONParser instance;
	/**
	 * Created lazily on the first call; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized JSONParser getInstance(){ 
		if(instance == null){
			instance = new JSONParser();
		}
		return instance; 
	}

	public void resetUserInfo(){
		userinfo = new UserInfo();
	}
	/**
	 * Clears only status; message and userinfo keep the previous call's values until they are
	 * overwritten.
	 */
	void reset() {
		
		status = null;
		
	}
	/**
	 * Holds the instance lock for the whole parse, so two calls on the singleton cannot interleave
	 * writes to userinfo or the preferences.
	 */
	public synchronized void handleData(String data) {
		reset();
		ArrayList<Project> projectList= new ArrayList<>();

		try {
			JSONObject jobj = new JSONObject(data);
			// provision is required; if it is absent getJSONObject throws, the handler below
			// prints it, and an empty project list is still published.
			JSONObject provision = jobj.getJSONObject("provision");
			JSONObject userDetail = provision.optJSONObject("userDetail");
			if (userDetail != null) {
				String termsCheck = userDetail.optString("TermsCheck");
				String companyId = userDetail.optString("CompanyID");
				String companyName = userDetail.optString("Company");
				String plannName = userDetail.optString("PlanName");
				int isAdmin = userDetail.optInt("Admin");

				JSONArray contactNumbers = userDetail.optJSONArray("UserPhone");
				// Only the first UserPhone entry is read, and likewise only the first UserEmail;
				// an absent array or a non-object first element leaves the empty string.
				String phoneNumber = "";
				if (contactNumbers != null) {
					JSONObject phoneNumberObj = contactNumbers.optJSONObject(0);
					if (phoneNumberObj != null)
						phoneNumber = phoneNumberObj.optString("PhoneNumber");
				}

				String email = "";
				JSONArray emails = userDetail.optJSONArray("UserEmail");
				if (emails != null) {
					JSONObject emailObj = emails.optJSONObject(0);
					if (emailObj != null)
						email = emailObj.optString("Email");
				}

				String accessToken = userDetail.optString("AccessToken");

				// The preferences are opened here if needed, so these writes do not depend on an
				// activity having opened them first.
				if(NVContext.data == null)
					NVContext.data = NVContext.getEncryptedSharedPreferences();
				// Each key gets its own asynchronous apply; missing fields are stored as empty
				// strings, or as 0 for Admin.
				NVContext.data.edit().putString("AccessToken", accessToken).apply();
				NVContext.data.edit().putString("TermsCheck", termsCheck).apply();
				NVContext.data.edit().putString("companyId", companyId).apply();
				NVContext.data.edit().putString("companyName", companyName).apply();
				NVContext.data.edit().putString("phoneNumber", phoneNumber).apply();
				NVContext.data.edit().putString("email", email).apply();
				NVContext.data.edit().putInt("isAdmin", isAdmin).apply();
				NVContext.data.edit().putString("planName", plannName).apply();
				// The in-memory token changes only when the response carries a non-empty one,
				// while the stored preference above is overwritten even with an empty value.
				if (!userDetail.optString("AccessToken").isEmpty()) {
					NVContext.setAccessToken(userDetail.optString("AccessToken"));
				}
				

				JSONObject subscriber = provision.optJSONObject("subscriber");
				if (subscriber != null) {
					
					// With a subscriber present, status, projects and every subscriber field read
					// by getString are required; a missing one throws JSONException and stops the
					// parse there.
					JSONObject statusObj = provision.getJSONObject("status");
					JSONObject projectsObj = provision.getJSONObject("projects");

					status = statusObj.getString("statusid");
					if(userinfo != null)
						userinfo.status = status;
					message = statusObj.getString("message");
					if(userinfo != null)
						userinfo.message = message;
					
					String subscriberId = subscriber.getString("subscriberid");
					userinfo.subscriberid = subscriberId;
					userinfo.firstname = subscriber.getString("firstname");
					userinfo.lastname = subscriber.getString("lastname");
					userinfo.username = subscriber.getString("username");;
					userinfo.subscribersig = subscriber.getString("subscribersig");
					userinfo.projectssig = subscriber.getString("projectssig");
					userinfo.accountid = companyId;

					// The subscriber id is saved under NVContext.USERID and also keys the
					// username, e.g. subscriber 42 gives the key user_42.
					DataStore.saveData(NVContext.USERID, subscriberId);
					DataStore.saveData("user_" + subscriberId, userinfo.username);

					//Projects
					JSONArray projectArray = projectsObj.getJSONArray("project");
					int count = projectArray.length();
					for (int i = 0; i < count; i++) {
						// The shared project field is reassigned per entry, so afterwards it
						// refers to the last project parsed; if an entry throws, the earlier
						// projects stay in projectList and are still sorted and published.
						project = new Project();
						JSONObject proj = projectArray.getJSONObject(i);
						project.id = proj.getInt("projectid");
						project.name = proj.getString("projectname");
						project.shortname = proj.getString("shortname");
						project.company = proj.getString("company");
						project.roleid = proj.optString("roleid");
						project.ownerid = proj.optString("ownerid");
						
						// Sort order entries hold category ids as strings, and each must parse as
						// an integer.
						JSONArray cat_sort_order_array = proj.optJSONArray("categoriesSortOrder");
						if (null != cat_sort_order_array) {
							int cat_sort_count = cat_sort_order_array.length();
							project.cat_ids = new ArrayList<Integer>();
							for (int j = 0; j < cat_sort_count; j++) {
								project.cat_ids.add(Integer.parseInt(cat_sort_order_array.getString(j)));
							}
						}

						JSONObject categoriesObj = proj.optJSONObject("categories");
						if (categoriesObj != null) {
							// Names are looked up only when a sort order was given, and they
							// follow its order. For example, order ["3","1"] with categories
							// {"1":"A","3":"B"} gives cat_ids [3,1] and cat_names [B,A]; an id
							// absent from categories yields an empty name.
							if(project.cat_ids != null){
								project.cat_names = new ArrayList<String>();
								for(int j : project.cat_ids){
									project.cat_names.add(categoriesObj.optString(String.valueOf(j)));
								}
							}
						}
						
						JSONObject issuesObj = proj.optJSONObject("issues");
						if (issuesObj != null) {
							// Ids and names are appended together, so the two lists stay aligned
							// by index; every key must be an integer string.
							Iterator<String> iterator = issuesObj.keys();
							project.issue_ids = new ArrayList<Integer>();
							project.issue_names = new ArrayList<String>();
							while(iterator.hasNext()){
								final String key = iterator.next();
								project.issue_ids.add(Integer.parseInt(key));
								project.issue_names.add(issuesObj.getString(key));
							}
						}

						projectList.add(project);
					}
				} else {
					// Without a subscriber the status is first set to 201, then replaced by
					// statusid, which is required here.
					userinfo.status = "201";
					JSONObject statusObj = provision.getJSONObject("status");
					status = statusObj.getString("statusid");
					if(userinfo != null)
						userinfo.status = status;
					message = statusObj.getString("message");
					if(userinfo != null)
						userinfo.message = message;
				}
			} else {
				// Without userDetail the status is optional; a missing or empty statusid leaves
				// userinfo.status unchanged.
				JSONObject statusObj = provision.optJSONObject("status");
				if (statusObj != null) {
					status = statusObj.optString("statusid");
					if (status != null && !status.equals(""))
						userinfo.status = status;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; the sort runs even
		// after a parse error.
		Collections.sort(projectList, new Comparator<Project>(){
			@Override
			public int compare(final Project o1, final Project o2) {
				return o1.name.compareTo(o2.name);
			}
		});
		// Published after every JSONException as well, so NVContext reflects the latest attempt
		// even when it failed partway.
		NVContext.userinfo = userinfo;
		NVContext.projects = projectList;
	}
	
	/**
	 * Returns the status from the most recent handleData, or null if that call reached no status
	 * object.
	 */
	public String getStatus() { return status; }

}
