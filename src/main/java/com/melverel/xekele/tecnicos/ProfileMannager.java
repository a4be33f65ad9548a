/*
 * Keeps the technician's profile, supervisors and peer contacts in the local database and fills
 * them from server data. The outer class checks connectivity before calling XEKELEWebService, then
 * filters and reshapes the results. It hands every read and write to the inner ProfileRegister,
 * which opens a database through XEKELEDataBaseHelper for each call and closes it before
 * returning. Peer rows whose id starts with the local contact prefix are made only on the device
 * and survive clearPeers, so server refreshes replace downloaded peers while keeping locally added
 * ones.
 */
package com.melverel.xekele.tecnicos;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.melverel.xekele.contacts.Contact;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.response.DownloadContactsResponse;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMannager {

	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private ProfileRegister profileReg;
	private Context context;

	public ProfileMannager(Context context) {
		this.context = context;
		profileReg = new ProfileRegister(context);
	}

	public Tecnico getProfile(String imei) {
		return null;
	}

	/**
	 * Returns null when the network is down or no profile object is parsed. For a parsed profile
	 * it saves the technician, wipes supervisors and downloaded peers, then stores the supervisor
	 * and peers of each collaborators group. A JSONException from any missing key is logged and
	 * yields null, and writes made before it stay in place.
	 */
	public Tecnico downloadProfile(String imei) {

		boolean networkAvailable = isNetworkAvailable();

		try {
			if (networkAvailable) {

				JSONObject profile = null;

				if (profile != null) {
					// Lanza Json Exception
					String name = profile.getString("full_name");
					String employeeNumber = profile.getString("employee_number");
					String photo = profile.getString("photo");
					String email = profile.getString("e_mail");
					String phone = profile.getString("cell_phone");
					String officephone = profile.getString("office_phone");

					Tecnico tecnico = new Tecnico("userName", "name",
							"lastName1", "lastName2", "phone", "email");
					tecnico.setPhoto(photo);
					if (tecnico != null) {
						saveProfile(tecnico);
					}

					JSONArray collaborators;
					JSONObject supervisor;
					JSONArray peers;

					// Clearing first makes the collaborators loop below a full replacement rather
					// than an append, since the register methods only insert.
					clearSupervisors();
					clearPeers();

					if (profile.has("collaborators")) {
						collaborators = profile.optJSONArray("collaborators");
						// optJSONArray returns null when collaborators is a single object rather
						// than an array, so that object is wrapped in a one-element array and both
						// shapes go through the same loop.
						if (collaborators == null) {
							collaborators = new JSONArray();

							JSONObject collabObj = profile
									.getJSONObject("collaborators");
							collaborators.put(collabObj);
						}

						for (int i = 0; i < collaborators.length(); i++) {
							JSONObject collaboratorsGroup = collaborators
									.getJSONObject(i);

							supervisor = collaboratorsGroup
									.getJSONObject("supervisor");
							peers = collaboratorsGroup.optJSONArray("peers");

							// peers gets the same single-object-to-array wrapping; if peers is
							// missing, getJSONObject throws and the download ends in the catch
							// below.
							if (peers == null) {
								peers = new JSONArray();

								JSONObject peer = collaboratorsGroup
										.getJSONObject("peers");
								peers.put(peer);
							}

							saveSupervisor(supervisor);
							savePeers(peers);

						}
					}

					return tecnico;

				}

			}
		} catch (JSONException e) {
			Log.e("ProfileMannager", e.toString());
		}
		return null;
	}

	/**
	 * Refreshes peers from the server: it downloads contacts, keeps those that pass
	 * filterContacts, replaces the downloaded peer rows, then restarts ContactManager so it
	 * rereads phone contacts. The context given to the constructor must be an Activity here, or
	 * the cast throws ClassCastException. Nothing happens offline or when the download returns
	 * null.
	 */
	public void synchronizeContactsWidthServer(String imei) {
		if (isNetworkAvailable()) {
			DownloadContactsResponse reponse = XEKELEWebService
					.downloadContacts(imei);
			if (reponse != null) {
				List<Contact> contacts = reponse.getContacts();
				List<Contact> validContacts = filterContacts(contacts);
				// clearPeers spares rows with the local contact prefix, so only server peers are
				// replaced.
				clearPeers();
				profileReg.saveContacts(validContacts);
				ContactManager.getInstance().shutdown();
				ContactManager.getInstance().readPhoneContacts(
						(Activity) context);
			}
		}
	}

	public Tecnico getProfile() {
		return profileReg.getProfile();
	}

	public void saveProfile(Tecnico tecnico) {
		profileReg.saveProfile(tecnico);
	}

	public void saveSupervisor(JSONObject supervisor) {
		profileReg.saveSupervisor(supervisor);
	}

	public void clearSupervisors() {
		profileReg.clearSupervisors();
	}

	public void savePeers(JSONArray peers) {
		profileReg.savePeers(peers);
	}

	public void saveLocalContact(Contact c) {
		profileReg.saveLocalPeer(c.getName(), c.getPhoneNumber(), c.getEmail());
	}

	public void clearPeers() {
		profileReg.clearPeers();
	}

	/**
	 * Returns false offline without calling the server; otherwise returns the web service's
	 * answer.
	 */
	public boolean updateProfile(Tecnico tecnico, String imei) {
		if (this.isNetworkAvailable()) {
			return XEKELEWebService.updateTecnicoProfile(tecnico, imei);
		}
		return false;
	}

	/**
	 * Airplane mode counts as offline before connectivity is checked, and a missing setting reads
	 * as 0, meaning off. Otherwise the active network must exist and be connected.
	 */
	private boolean isNetworkAvailable() {

		int airplane_mode_on = Settings.System.getInt(context
				.getApplicationContext().getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);
		boolean airplane_mode = (airplane_mode_on == 1) ? true : false;
		if (!airplane_mode) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				return false;
			}
			return true;
		}
		return false;
	}

	List<Contact> filterContacts(List<Contact> contacts) {
		List<Contact> filteredlist = new ArrayList<Contact>();

		for (int i = 0; i < contacts.size(); i++) {
			Contact c = contacts.get(i);
			if (c.getPhoneNumber() != null
					&& c.getEmail() != null
					&& c.getEmail().matches(
							ProfileMannager.EMAIL_PATTERN)) {
				if (c.getUsername() == null || c.getUsername().length() == 0) {
					String username = (c.getEmail().split("@"))[0];
					c.setUsername(username);
				}
				filteredlist.add(c);
			}
		}

		return filteredlist;
	}

	/**
	 * Each method opens its own database from the helper and closes it in finally, so calls never
	 * share an open handle. Exceptions are logged and swallowed, so callers cannot tell a failed
	 * write from a successful one.
	 */
	class ProfileRegister {
		private XEKELEDataBaseHelper dbh;
		/**
		 * The profile table is read and written only under _id 1, so it holds a single profile.
		 */
		private final int id = 1;
		/**
		 * Ids with this prefix mark peers added on the device, and clearPeers keeps them.
		 */
		private final String local_contact_prefix = "local_contact_";

		public ProfileRegister(Context context) {
			this.dbh = new XEKELEDataBaseHelper(context);
		}

		/**
		 * Returns null when no row with _id 1 exists or the query throws.
		 */
		public Tecnico getProfile() {
			Tecnico result = null;

			SQLiteDatabase db = this.dbh.getReadableDatabase();

			if (db != null) {
				try {
					String[] campos = new String[] { "user_name", "first_name",
							"last_name_1", "last_name_2", "phone", "email",
							"photo", "licence_id" };
					Cursor c = db.query("profile", campos, "_id=?", new String[] { String
							.valueOf(this.id) }, null, null, null);

					if (c.moveToFirst()) {
						String userName = c.getString(0);
						String firstName = c.getString(1);
						String lastName1 = c.getString(2);
						String lastName2 = c.getString(3);
						String phone = c.getString(4);
						String email = c.getString(5);
						String photo = c.getString(6);
						int licenceId = c.getInt(7);
						result = new Tecnico(userName, firstName, lastName1,
								lastName2, phone, email);
						result.setPhoto(photo);
						result.setLicenceId(licenceId);
					}
					c.close();
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
					result = null;
				} finally {
					db.close();
				}
			}

			return result;
		}

		public void saveProfile(Tecnico tecnico) {

			// getProfile opens and closes its own database before the writable one is opened here;
			// its result chooses between update and insert.
			boolean isCreated = (this.getProfile() != null);
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {

					ContentValues valores = new ContentValues();
					valores.put("user_name", tecnico.getUserName());
					valores.put("first_name", tecnico.getFirstName());
					valores.put("last_name_1", tecnico.getLastName1());
					valores.put("last_name_2", tecnico.getLastName2());
					valores.put("phone", tecnico.getPhone());
					valores.put("email", tecnico.getEmail());
					valores.put("photo", tecnico.getEncodePhoto());
					valores.put("licence_id", tecnico.getLicenceId());
					if (isCreated) {
						db.update("profile", valores, "_id=?",
								new String[] { String.valueOf(this.id) });
					} else {
						// The insert needs the fixed _id so later saves find the row to update.
						valores.put("_id", this.id);
						db.insert("profile", null, valores);
					}
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}

		/**
		 * Appends one supervisors row from the id, name and e_mail keys; if a key is missing, the
		 * error is logged and nothing is inserted.
		 */
		public void saveSupervisor(JSONObject supervisor) {
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {
					String id = supervisor.getString("id");
					String name = supervisor.getString("name");
					String email = supervisor.getString("e_mail");
					ContentValues valores = new ContentValues();
					valores.put("id", id);
					valores.put("name", name);
					valores.put("email", email);
					db.insert("supervisors", null, valores);
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}

		/**
		 * A null where clause deletes every supervisors row.
		 */
		public void clearSupervisors() {
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {
					String whereClause = null;
					String[] whereArgs = null;
					db.delete("supervisors", whereClause, whereArgs);
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}
		
		/**
		 * Looks up a peer by id and returns null if none matches. The stored name fills both name
		 * and username, since peer rows keep no separate username.
		 */
		public Contact getContact(String id) {
			Contact result = null;

			SQLiteDatabase db = this.dbh.getReadableDatabase();

			if (db != null) {
				try {
					String[] campos = new String[] { "name", "phone", "email" };
					Cursor c = db.query("peers", campos, "id=?", new String[] { String
							.valueOf(id) }, null, null, null);
					
					if (c.moveToFirst()) {
						String name = c.getString(0);
						String phone = c.getString(1);
						String email = c.getString(2);
						
						result = new Contact();
						result.setName(name);
						result.setUsername(name);
						result.setPhoneNumber(phone);
						result.setEmail(email);						
					}
					c.close();
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}	
			
			return result;
		}
		
		/**
		 * Inserts contacts that have a non-empty phone number. When a name is present, the stored
		 * name joins it with any non-null last names using spaces, so Ana, Ruiz and null become
		 * Ana Ruiz; otherwise the username is used. Rows go in one by one with no transaction, so
		 * a failure partway keeps the rows already written.
		 */
		public void saveContacts(List<Contact> contacts){
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {			
				
				try {
					for(Contact c : contacts)
					{
						String phone = c.getPhoneNumber();
						if (phone != null && phone.length() != 0) {							
							String name;
							if (c.getName() != null && c.getName().length() > 0){
								name = c.getName();
								if (c.getLastName1() != null){
									name += " " + c.getLastName1();
								}
								if (c.getLastName2() != null) {
									name += " " + c.getLastName2();
								}
							} else {							
								name = c.getUsername();
							}
							
							ContentValues valores = new ContentValues();
							valores.put("id", c.getId());
							valores.put("name", name);
							valores.put("email", c.getEmail());
							valores.put("phone", c.getPhoneNumber());
							db.insert("peers", null, valores);							
						}
					}
					
					
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}				
			}
		}
		
		/**
		 * Unlike saveContacts, this stores the username as the name.
		 */
		public void saveContact(Contact c){
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {
					
					String phone = c.getPhoneNumber();
					if (phone != null && phone.length() != 0) {
						
						ContentValues valores = new ContentValues();
						valores.put("id", c.getId());
						valores.put("name", c.getUsername());
						valores.put("email", c.getEmail());
						valores.put("phone", c.getPhoneNumber());
						db.insert("peers", null, valores);
						
					}
					
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}

		/**
		 * Reads the NUMERO, ID_USUARIO, USERNAME and EMAIL keys from each peer and skips entries
		 * with an empty number. A missing key stops the loop, and rows already inserted stay.
		 */
		public void savePeers(JSONArray peers) {
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {
					for (int i = 0; i < peers.length(); i++) {
						JSONObject peer = peers.getJSONObject(i);

						String phone = peer.getString("NUMERO");
						if (phone != null && phone.length() != 0) {
							String id = peer.getString("ID_USUARIO");
							String name = peer.getString("USERNAME");
							String email = peer.getString("EMAIL");
							ContentValues valores = new ContentValues();
							valores.put("id", id);
							valores.put("name", name);
							valores.put("email", email);
							valores.put("phone", phone);
							db.insert("peers", null, valores);
						}
					}
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}

		/**
		 * The id is the local prefix plus the phone, so phone 5551234 yields
		 * local_contact_5551234, and the row survives clearPeers.
		 */
		public void saveLocalPeer(String name, String phone, String email) {
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {
					ContentValues valores = new ContentValues();
					valores.put("id", this.local_contact_prefix + phone);
					valores.put("name", name);
					valores.put("email", email);
					valores.put("phone", phone);
					db.insert("peers", null, valores);
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}

		public void clearPeers() {
			SQLiteDatabase db = this.dbh.getWritableDatabase();
			if (db != null) {
				try {
					// The argument is the prefix followed by %, so ids starting with the prefix
					// are kept and all other peer rows are deleted.
					String whereClause = "id NOT LIKE ?";
					String[] whereArgs = { this.local_contact_prefix + "%" };

					db.delete("peers", whereClause, whereArgs);
				} catch (Exception e) {
					Log.e("profileRegister", e.toString());
				} finally {
					db.close();
				}
			}
		}
	}
}
