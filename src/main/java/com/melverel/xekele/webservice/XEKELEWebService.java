/*
 * Static gateway between the app and its remote JSON API, plus two calls to a public geocoding web
 * API. Each method builds a request, sends it with the inherited GetJSonObject (or
 * getJsonGetMethod), and turns the reply into a response object, an array or a map. Two request
 * styles coexist: hand-built JSONObjects with capitalized keys such as "Method" and "Imei" go to
 * XEKELEAplication.server and read a Header/Status/Code envelope, while Jackson-serialized request
 * beans go to SERVER_URL and are read back with Jackson. No state is shared between calls, and
 * every method logs its failures and returns null (or an empty or partial result) instead of
 * throwing checked exceptions.
 */
package com.melverel.xekele.webservice;

import android.location.Location;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactLatlng;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.request.AppActualizationRequest;
import com.melverel.xekele.request.CheckUserLicenceRequest;
import com.melverel.xekele.request.CreateDestinationRequest;
import com.melverel.xekele.request.DeleteDestinationPhotoRequest;
import com.melverel.xekele.request.DestinationPhotosRequest;
import com.melverel.xekele.request.DownloadContactsRequest;
import com.melverel.xekele.request.DownloadProfileRequest;
import com.melverel.xekele.request.SearchDestinationsRequest;
import com.melverel.xekele.request.SendHoraryMarkRequest;
import com.melverel.xekele.request.SendVisitMarkRequest;
import com.melverel.xekele.request.UpdateDestinationRequest;
import com.melverel.xekele.request.UpdateTaskStatusRequest;
import com.melverel.xekele.request.UploadDestinationPhotoRequest;
import com.melverel.xekele.response.AddTaskNoteResponse;
import com.melverel.xekele.response.AppActualizationResponse;
import com.melverel.xekele.response.ApplicationUpdate;
import com.melverel.xekele.response.ChangeTaskDueDateResponse;
import com.melverel.xekele.response.CheckCompanyCodeResponse;
import com.melverel.xekele.response.CheckUserLicenceResponse;
import com.melverel.xekele.response.ContactsLocationsResponse;
import com.melverel.xekele.response.CreateDestinationResponse;
import com.melverel.xekele.response.DeleteDestinationPhotoResponse;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.DownloadContactsResponse;
import com.melverel.xekele.response.DownloadProfileResponse;
import com.melverel.xekele.response.SearchDestinationsResponse;
import com.melverel.xekele.response.SendHoraryMarkResponse;
import com.melverel.xekele.response.SendVisitMarkResponse;
import com.melverel.xekele.response.TasksResponse;
import com.melverel.xekele.response.UpdateDestinationResponse;
import com.melverel.xekele.response.UpdateTaskStatusResponse;
import com.melverel.xekele.response.UpdateUserDataResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.tasks.Destiny;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.util.DateFormatHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; each call creates its own JSON objects and ObjectMapper, so calls do
 * not depend on one another and need no set-up order.
 */
public class XEKELEWebService extends JSonService {

	private static final String	TAG						= "XEKELEWebService";

	// Endpoint of the JSON API
	private static final String	SERVER_URL				= "http://api.backend.example/api/API_KEY/";

	// REQUEST TAGS
	private static final String	USER_EMAIL				= "Email";
	private static final String	USER_PHONE				= "Number";
	private static final String	USER_First_NAME			= "Name";
	private static final String	USER_LAST_NAME_1		= "FirstName1";
	private static final String	USER_LAST_NAME_2		= "FirstName2";
	private static final String	USER_NICK				= "Username";

	/**
	 * Same key text as the response tag Code, so a request built with this key and a reply read
	 * with Code use the same field name.
	 */
	private static final String	Company_Code			= "Code";
	private static final String	IMEI					= "Imei";
	/**
	 * Key that names the remote operation in the capitalized-key style; the lower-case-key methods
	 * (checkCompanyCode, updateUserData) write their own "method" key instead.
	 */
	private static final String	api_method				= "Method";
	private static final String	Loc_latitude			= "Latitude";
	private static final String	Loc_longitude			= "Longitude";
	private static final String	Loc_registerDate		= "RegisterDate";

	/**
	 * Task keys used by changeTaskDueDate and addTaskNote, which send to XEKELEAplication.server
	 * rather than SERVER_URL.
	 */
	private static final String	Task_Id					= "IdTask";
	private static final String	ChangeDate				= "ChangeDate";
	private static final String	Task_Status				= "TaskStatus";
	private static final String	Task_Note				= "Note";

	// RESPONSE TAGS
	private static final String	Response				= "Response";
	/**
	 * Capitalized-key replies wrap their result: Header holds Status and Code, and the payload
	 * sits under Response.
	 */
	private static final String	Header					= "Header";
	private static final String	Status					= "Status";
	private static final String	Code					= "Code";

	public static boolean updateTecnicoProfile(Tecnico user, String imei) {
		return false;
	}

	/**
	 * Fire-and-forget position upload in the capitalized-key style; any exception, including JSON
	 * building or network failure, is caught and logged, so the caller never learns whether the
	 * send worked.
	 */
	public static void senLocation(String imei, double latitude, double longitude, String registerDate) {
		try {
			Log.e(TAG, "starting to send location withou know location");
			JSONObject params = new JSONObject();
			params.put(api_method, "MapCoordinate");
			params.put(IMEI, imei);
			params.put(Loc_latitude, latitude);
			params.put(Loc_longitude, longitude);
			params.put(Loc_registerDate, registerDate);
			Log.i("sendLocationRequest", params.toString());
			// The reply is not inspected, so the success line below is logged whenever this call
			// returns without throwing, even if the server reported an error or returned null.
			GetJSonObject(XEKELEAplication.server, params);
			Log.e(TAG, "location send successfull");
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Returns one location per user id, keyed by getId_usuario; on any caught failure or a null
	 * reply the map is simply empty or holds whatever was added before the failure.
	 */
	public static Map<String, ContactLatlng> getContactsLocations(String imei) {
		Log.i("WEBSERVICE", "Obteniendo contactos");
		Map<String, ContactLatlng> result = new HashMap<String, ContactLatlng>();
		try {
			DownloadContactsRequest rq = new DownloadContactsRequest();
			rq.setImei(imei);
			rq.setMethod("GetLocations");

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			// Jackson turns the request bean into text, which is parsed into a JSONObject because
			// GetJSonObject takes org.json objects; the reply goes the other way, from JSONObject
			// text back into a Jackson-mapped class.
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(rq));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				ContactsLocationsResponse response = objmapper.readValue(jsonResponse.toString(), ContactsLocationsResponse.class);
				if (response != null) {
					List<ContactLatlng> locs = response.getLocations();
					// keep only the most recent location of each user
					for (ContactLatlng latlng: locs) {
						// Example: entries for user 7 dated 09:00, 11:00 and 10:00 arrive in that
						// order; the first is stored, 11:00 replaces it because it is after 09:00,
						// and 10:00 is ignored, leaving 11:00.
						ContactLatlng mapped = result.get(latlng.getId_usuario());
						if (mapped == null) {
							result.put(latlng.getId_usuario(), latlng);
						}
						else {
							// Only a strictly later date replaces the stored entry, so with equal
							// dates the first entry seen is kept.
							if (latlng.getDate().after(mapped.getDate())) {
								result.remove(mapped.getId_usuario());
								result.put(latlng.getId_usuario(), latlng);
							}
						}
					}
				}
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		Log.i("XEKELEWebService.getContactsLocatios", "locatios map: " + result.toString());
		return result;
	}

	/**
	 * Sends the installed version number and language code and returns the ApplicationUpdate held
	 * in the mapped reply, or null when the reply is null or any checked JSON or IO exception
	 * occurs.
	 */
	public static ApplicationUpdate getAppActualization(int currentVersion, String language_code) {
		try {
			AppActualizationRequest rq = new AppActualizationRequest();
			rq.setVersion(currentVersion);
			rq.setLanguage(language_code);

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(rq));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				AppActualizationResponse response = objmapper.readValue(jsonResponse.toString(), AppActualizationResponse.class);
				if (response != null) {
					return response.getResult();
				}
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Forward-geocodes a free-text address and returns {latitude, longitude} of the first match,
	 * or null when the entity is missing or anything fails.
	 */
	public static double[] getLocation(String address) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Encoding as UTF-8 turns spaces and other special characters into query-safe form, so
			// an address such as "Main St 5" can be appended to the URL as one parameter.
			address = URLEncoder.encode(address, "UTF-8");
			HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false");
			HttpResponse response;
			response = client.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				String resultString = convertStreamToString(instream);
				instream.close();
				JSONObject jsonObjRecv = new JSONObject(resultString);

				Log.i("XEKELEWebService", "<JSONObject>\n" + jsonObjRecv.toString() + "\n</JSONObject>");

				// Only the first result is used; when the results array is empty, getJSONObject(0)
				// throws a JSONException, which the catch below turns into a null return.
				JSONArray result = jsonObjRecv.getJSONArray("results");
				JSONObject location = result.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
				double lat = location.getDouble("lat");
				double lng = location.getDouble("lng");
				// Order is fixed: index 0 is latitude and index 1 is longitude, and callers must
				// read it that way.
				double[] coord = new double[2];
				coord[0] = lat;
				coord[1] = lng;

				return coord;
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		finally {
			// Also closes the response's stream when reading it failed.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Downloads the task list in the capitalized-key style and returns a TasksResponse with the
	 * header code and status, a list only when the status is OK, or null when the reply is null or
	 * any exception occurs.
	 */
	public static TasksResponse downloadTasks(String imei) {
		try {
			JSONObject params = new JSONObject();
			params.put(api_method, "GetTask");
			params.put(IMEI, imei);

			JSONObject jsonResponse = GetJSonObject(XEKELEAplication.server, params);
			if (jsonResponse != null) {
				// Both header fields are read before the status check, so a reply without Header
				// or Code aborts the whole call into the catch and returns null.
				String status = jsonResponse.getJSONObject(Header).getString(Status);
				int code = jsonResponse.getJSONObject(Header).getInt(Code);

				// The status comparison ignores case, so "ok" and "OK" both lead to parsing the
				// Response array.
				if (status.equalsIgnoreCase("OK")) {
					ArrayList<Task> tasksList = new ArrayList<Task>();
					JSONArray array = jsonResponse.getJSONArray(Response);
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						int taskState = item.getInt("ID_STATUS_TAREA");
						// Tasks whose state lies outside the range Task.state_asigned through
						// Task.state_deleted, both inclusive, are skipped silently rather than
						// failing the download.
						if (taskState < Task.state_asigned || taskState > Task.state_deleted) continue;
						int taskId = item.getInt("ID_TAREA");
						int taskPriority = item.getInt("ID_PRIORIDAD");
						String taskDescription = item.getString("DESCRIPCION");
						String dueDateAsString = item.getString("FECHA_PROG");
						// The number is the text between the first '(' and the first ')' of
						// FECHA_PROG; for "/Date(1500000000000)/" the substring is
						// "1500000000000", parsed as a long, and a value without parentheses makes
						// substring or parseLong throw and the whole call return null.
						long dueDate = Long.parseLong(dueDateAsString.substring(dueDateAsString.indexOf("(") + 1, dueDateAsString.indexOf(")")));
						// Site code and name are optional: a missing key is logged and the
						// empty-string default is kept, while missing required keys such as
						// ID_TAREA fail the whole download.
						String destinyCode = "";
						try {
							destinyCode = item.getString("CODIGO_SITIO");
						}
						catch(JSONException e) {
							Log.e(TAG, e.toString());
						}
						String destinyName = "";
						try {
							destinyName = item.getString("NOMBRE_SITIO");
						}
						catch(JSONException e) {
							Log.e(TAG, e.toString());
						}
						// Positive infinity marks a missing coordinate, so code reading the
						// Destiny can tell "no position" from a real latitude or longitude of 0.
						Double latitude = Double.POSITIVE_INFINITY;
						try {
							latitude = item.getDouble("LATITUD");
						}
						catch(JSONException e) {
							Log.e(TAG, e.toString());
						}
						Double longitude = Double.POSITIVE_INFINITY;
						try {
							longitude = item.getDouble("LONGITUD");
						}
						catch(JSONException e) {
							Log.e(TAG, e.toString());
						}

						// The parsed due date is passed in three argument positions and the empty
						// string in another, so all of them start equal for every downloaded task.
						Task t = new Task(taskId, new Destiny(destinyCode, destinyName, latitude, longitude), taskDescription, taskPriority, dueDate, taskState, "", dueDate, dueDate);
						tasksList.add(t);
					}

					Log.i("taskListSize=",""+tasksList.size());
					return new TasksResponse(code, status, tasksList);
				}
				else{
					Log.i("taskListSize=","null list");
					return new TasksResponse(code, status);
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Lower-case-key request to SERVER_URL; the reply is read from top-level "status" and "result"
	 * rather than the Header envelope, and the company code sent is echoed into the response.
	 */
	public static CheckCompanyCodeResponse checkCompanyCode(String imei, String company_code, int version_code) {
		try {
			JSONObject params = new JSONObject();
			params.put("method", "CheckCompanyCode");
			params.put("company_code", company_code);
			params.put("imei", imei);
			params.put("version_code", version_code);
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, params);
			if (jsonResponse != null) {
				String status = jsonResponse.getString("status");
				// Only a result of exactly 1 counts as valid; 0, 2 or any other number becomes
				// false, and a missing or non-numeric result throws and returns null.
				boolean result = jsonResponse.getInt("result") == 1 ? true : false;

				return new CheckCompanyCodeResponse(status, result, company_code);
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Reschedules a task; the reply carries only the header code and status, and null is returned
	 * when the reply is null or anything throws.
	 */
	public static ChangeTaskDueDateResponse changeTaskDueDate(String imei, int task_id, long due_date) {
		try {
			JSONObject params = new JSONObject();
			params.put(api_method, "TskDate");
			params.put(IMEI, imei);
			params.put(Task_Id, task_id);
			// due_date is a millisecond timestamp, and DateFormatHelper.getYYMMDDHHMMSSFormat
			// turns it into the date string the server receives.
			params.put(ChangeDate, DateFormatHelper.getYYMMDDHHMMSSFormat(due_date));

			JSONObject jsonResponse = GetJSonObject(XEKELEAplication.server, params);
			if (jsonResponse != null) {
				String status = jsonResponse.getJSONObject(Header).getString(Status);
				int code = jsonResponse.getJSONObject(Header).getInt(Code);

				return new ChangeTaskDueDateResponse(code, status);
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Attaches a note to a task; besides the header, the Response field must be an integer,
	 * otherwise getInt throws and the method returns null.
	 */
	public static AddTaskNoteResponse addTaskNote(String imei, int taskId, String note) {
		try {
			JSONObject params = new JSONObject();
			params.put(api_method, "TskNote");
			params.put(IMEI, imei);
			params.put(Task_Id, taskId);
			params.put(Task_Note, note);

			JSONObject jsonResponse = GetJSonObject(XEKELEAplication.server, params);
			if (jsonResponse != null) {
				String status = jsonResponse.getJSONObject(Header).getString(Status);
				int code = jsonResponse.getJSONObject(Header).getInt(Code);
				int response_value = jsonResponse.getInt(Response);

				return new AddTaskNoteResponse(code, status, response_value);
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * withPhoto is sent as the request's download-photo flag; the reply maps straight onto
	 * DownloadProfileResponse, and null means no reply or a caught JSON or IO failure.
	 */
	public static DownloadProfileResponse downloadProfile(String imei, boolean withPhoto) {
		try {
			DownloadProfileRequest rq = new DownloadProfileRequest();
			rq.setImei(imei);
			rq.setDownloadPhoto(withPhoto);
			rq.setMethod("GetProfile");

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(rq));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				return objmapper.readValue(jsonResponse.toString(), DownloadProfileResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Same request bean as getContactsLocations, but with method "GetContacts", and the full reply
	 * is mapped into DownloadContactsResponse.
	 */
	public static DownloadContactsResponse downloadContacts(String imei) {
		try {
			DownloadContactsRequest rq = new DownloadContactsRequest();
			rq.setImei(imei);
			rq.setMethod("GetContacts");

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(rq));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				// put replaces any existing "code" entry, so the mapped response always carries
				// 200 in that field, whatever the server sent there.
				jsonResponse.put("code", 200);
				return objmapper.readValue(jsonResponse.toString(), DownloadContactsResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Builds the lower-case-key profile update from the Tecnico getters; the reply's status is
	 * top-level, while code and message sit inside a nested "result" object.
	 */
	public static UpdateUserDataResponse updateUserData(Tecnico tecnico, boolean isPhotoUpdated, String imei) {
		try {
			JSONObject params = new JSONObject();
			params.put("method", "UpdateProfile");
			params.put("imei", imei);
			params.put("username", tecnico.getUserName());
			params.put("nombre", tecnico.getFirstName());
			params.put("apellido1", tecnico.getLastName1());
			params.put("apellido2", tecnico.getLastName2());
			params.put("numero", tecnico.getPhone());
			params.put("email", tecnico.getEmail());
			// The encoded photo is included only when isPhotoUpdated is true, so an unchanged
			// photo is not sent again.
			if (isPhotoUpdated) params.put("foto", tecnico.getEncodePhoto());

			Log.i(TAG, params.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, params);
			if (jsonResponse != null) {
				String status = jsonResponse.getString("status");
				int code = jsonResponse.getJSONObject("result").getInt("code");
				String message = jsonResponse.getJSONObject("result").getString("message");

				return new UpdateUserDataResponse(code, status, message);
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.toString());

		}
		return null;
	}

	/**
	 * Only the IMEI is set on this request bean before it is serialized; the mapped reply is
	 * logged and returned as is.
	 */
	public static CheckUserLicenceResponse getUserlicence(String imei) {
		try {
			CheckUserLicenceRequest rq = new CheckUserLicenceRequest();
			rq.setImei(imei);

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(rq));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				CheckUserLicenceResponse response = objmapper.readValue(jsonResponse.toString(), CheckUserLicenceResponse.class);
				Log.i(TAG, "User Licence TYPE: " + response.getResult());
				return response;
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * The caller's request object is serialized exactly as built, with nothing added here, so
	 * every field the server needs must already be set on it.
	 */
	public static SendHoraryMarkResponse sendHoraryMark(SendHoraryMarkRequest request) {
		try {

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				return objmapper.readValue(jsonResponse.toString(), SendHoraryMarkResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Like sendHoraryMark, the request is sent unchanged; the serialized JSON is also logged
	 * before sending.
	 */
	public static SendVisitMarkResponse sendVisitMark(SendVisitMarkRequest request) {
		try {
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i("VISITA", jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				return objmapper.readValue(jsonResponse.toString(), SendVisitMarkResponse.class);
			}

		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Only the task id is read from the Task; the new status is the argument, and the local Task
	 * object is not changed here.
	 */
	public static UpdateTaskStatusResponse updateTaskStatus(Task task, int newStatus, String imei) {

		try {
			UpdateTaskStatusRequest request = new UpdateTaskStatusRequest();
			request.taskId = task.getId();
			request.status = newStatus;
			request.imei = imei;
			request.method = "UpdateTaskStatus";
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "UpdateTaskStatusResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), UpdateTaskStatusResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Copies every Destination field onto the request bean, so a field added to both types also
	 * needs a line here or it will never be sent.
	 */
	public static CreateDestinationResponse createDestination(Destination destination) {
		try {
			CreateDestinationRequest request = new CreateDestinationRequest();
			request.method = "CreateDestination";
			request.imei = destination.imei;
			request.code = destination.code;
			request.name = destination.name;
			request.address = destination.address;
			request.city = destination.city;
			request.state = destination.state;
			request.postalZip = destination.postalZip;
			request.country = destination.country;
			request.latitude = destination.latitude;
			request.longitude = destination.longitude;
			request.companyCode = destination.companyCode;
			request.timeZone = destination.timeZone;
			request.date = destination.date;
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i(TAG, "CreateDestinationRequest: " + jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "UpdateTaskStatusResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), CreateDestinationResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * The photo string is placed in the request as is; any encoding the server expects must
	 * already be applied by the caller.
	 */
	public static UploadDestinationPhotoResponse uploadDestinationPhoto(String destination_id, String photo) {
		try {
			UploadDestinationPhotoRequest request = new UploadDestinationPhotoRequest();
			request.method = "AddDestinationPhoto";
			request.destination = destination_id;
			request.photo = photo;
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i(TAG, "UploadDestinationPhotoRequest: " + jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "UploadDestinationPhotoResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), UploadDestinationPhotoResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Removes one destination photo by its id; null means no reply or a caught JSON or IO failure.
	 */
	public static DeleteDestinationPhotoResponse deleteDestinationPhoto(String photo_id) {
		try {
			DeleteDestinationPhotoRequest request = new DeleteDestinationPhotoRequest();
			request.method = "RemoveDestinationPhoto";
			request.photoId = photo_id;
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i(TAG, "DeleteDestinationPhotoRequest: " + jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "DeleteDestinationPhotoResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), DeleteDestinationPhotoResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Lists the photos of one destination; the whole reply, logged first, maps onto
	 * DestinationPhotosResponse.
	 */
	public static DestinationPhotosResponse getDestinationsPhotos(String destination_id) {
		try {
			DestinationPhotosRequest request = new DestinationPhotosRequest();
			request.method = "GetDestinationPhotos";
			request.destinationId = destination_id;
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i(TAG, "GetDestinationPhotosRequest: " + jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "GetDestinationPhotosResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), DestinationPhotosResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Copies the same fields as createDestination plus id, which selects the stored destination to
	 * overwrite; the two copy blocks must be kept in step.
	 */
	public static UpdateDestinationResponse updateDestination(Destination destination) {
		try {
			UpdateDestinationRequest request = new UpdateDestinationRequest();
			request.method = "UpdateDestination";
			request.id = destination.id;
			request.imei = destination.imei;
			request.code = destination.code;
			request.name = destination.name;
			request.address = destination.address;
			request.city = destination.city;
			request.state = destination.state;
			request.postalZip = destination.postalZip;
			request.country = destination.country;
			request.latitude = destination.latitude;
			request.longitude = destination.longitude;
			request.companyCode = destination.companyCode;
			request.timeZone = destination.timeZone;
			request.date = destination.date;

			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i(TAG, "UpdateDestinationRequest: " + jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "UpdateDestinationResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), UpdateDestinationResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Sends the search pattern together with the company code, so results are limited to what the
	 * server returns for that company.
	 */
	public static SearchDestinationsResponse searchDestinations(String pattern, String company_code) {
		try {
			SearchDestinationsRequest request = new SearchDestinationsRequest();
			request.method = "SearchDestinations";
			request.pattern = pattern;
			request.companyCode = company_code;
			ObjectMapper objmapper = new ObjectMapper();
			ObjectWriter writer = objmapper.writer().withDefaultPrettyPrinter();
			JSONObject jsonRq = new JSONObject(writer.writeValueAsString(request));
			Log.i(TAG, "SearchDestinationsRequest: " + jsonRq.toString());
			JSONObject jsonResponse = GetJSonObject(SERVER_URL, jsonRq);
			if (jsonResponse != null) {
				Log.i(TAG, "SearchDestinationsResponse :" + jsonResponse.toString());
				return objmapper.readValue(jsonResponse.toString(), SearchDestinationsResponse.class);
			}
		}
		catch(JSONException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonParseException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(JsonMappingException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		catch(IOException e) {
			Log.e(XEKELEWebService.class.getName(), e.toString());
		}
		return null;
	}

	/**
	 * Reverse-geocodes a device Location with an HTTP GET and returns the first result object only
	 * when the status is "OK"; any other status, a null reply or a JSON error yields null.
	 */
	public static JSONObject getAddress(Location loc) {
		try {
			String latString = String.valueOf(loc.getLatitude());
			String lngString = String.valueOf(loc.getLongitude());
			// Latitude and longitude are written with String.valueOf in "lat,lng" order; reversing
			// them would query a different place.
			String apiURL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latString + "," + lngString + "&sensor=true";

			JSONObject jsonResponse = getJsonGetMethod(apiURL);

			if (jsonResponse != null) {
				String status = jsonResponse.getString("status");
				// An OK status with an empty results array still throws in getJSONObject(0), and
				// that JSONException is caught below and returns null.
				if ("OK".equals(status)) {
					return jsonResponse.getJSONArray("results").getJSONObject(0);
				}
			}
		}
		catch(JSONException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

}
