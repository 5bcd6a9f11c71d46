package cn.com.nd.momo.manager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Robot;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * Robot users (role 2), cached in the app database. GET /robot.json gives [{"id", "name",
 * "avatar", "command_type", "auto_query_command" (JSON array as text), "subscribed"}]; the
 * robot page subscribes with POST /robot/subscribe.json (its info, carrying "robot_id") and
 * cancels with POST /robot/unsubscribe/&lt;id&gt;.json.
 */
public class RobotManager {
	private static final String TAG = "RobotManager";

	private static final String TABLE = "robot";
	/** Made by MyDatabaseHelper with the app's other tables. */
	static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS robot (id INTEGER PRIMARY KEY NOT NULL, "
			+ "name VARCHAR, avatar VARCHAR, command_type VARCHAR, auto_query_command TEXT)";
	private static final String[] COLUMNS = { "id", "name", "avatar", "command_type", "auto_query_command" };

	private static final String ROBOT_URL = GlobalUserInfo.API + "/robot.json";
	private static final String SUBSCRIBE_URL = GlobalUserInfo.API + "/robot/subscribe.json";
	private static final String UNSUBSCRIBE_URL = GlobalUserInfo.API + "/robot/unsubscribe/";

	private static RobotManager sInstance;

	/** The robots shown, null until read from the database. */
	private ArrayList<Robot> mRobots;
	private boolean mRefreshed, mRefreshing;

	private RobotManager() {
	}

	public static synchronized RobotManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RobotManager();
		}
		return sInstance;
	}

	/**
	 * The robots cached so far. Until the server's list has been had once in this process, each
	 * call also fetches it in the background; a changed list is stored and announced like a card
	 * change (CardManager's handler).
	 */
	public synchronized ArrayList<Robot> getRobotList() {
		if (mRobots == null) {
			mRobots = load(null);
		}
		if (!mRefreshed && !mRefreshing) {
			mRefreshing = true;
			new Thread() {
				public void run() {
					refresh();
				}
			}.start();
		}
		return new ArrayList<Robot>(mRobots);
	}

	public boolean checkIsCacheRobot(long uid) {
		return getRobotFromDatabase(uid) != null;
	}

	/** The cached robot, null when uid is no robot known here. */
	public Robot getRobotFromDatabase(Long uid) {
		ArrayList<Robot> robots = load(uid);
		return robots.isEmpty() ? null : robots.get(0);
	}

	/** Sends the robot page's subscription (JSON text with "robot_id", else sent as {"info"}). */
	public void subscribe(final String info) {
		JSONObject body;
		try {
			body = new JSONObject(info == null ? "" : info);
		} catch (JSONException e) {
			body = new JSONObject();
			try {
				body.put("info", info);
			} catch (JSONException e1) {
				Log.e(TAG, e1.toString());
			}
		}
		post(SUBSCRIBE_URL, body);
	}

	public void cancelSubscribe(long robotId) {
		post(UNSUBSCRIBE_URL + robotId + ".json", new JSONObject());
	}

	private void post(final String url, final JSONObject body) {
		new Thread() {
			public void run() {
				HttpToolkit http = new HttpToolkit(url);
				int status = http.DoPost(body);
				Log.i(TAG, url + ": " + status + " " + http.GetResponse());
			}
		}.start();
	}

	/** All cached robots, or the one with the id. */
	private ArrayList<Robot> load(Long id) {
		ArrayList<Robot> robots = new ArrayList<Robot>();
		Cursor c = MyDatabaseHelper.getInstance().query(TABLE, COLUMNS, id == null ? null : "id = ?",
				id == null ? null : new String[] { String.valueOf(id) }, null, null, "id");
		try {
			while (c.moveToNext()) {
				Robot robot = new Robot();
				robot.setId(c.getLong(0));
				robot.setName(c.getString(1));
				robot.setAvatar(c.getString(2));
				robot.setCommandType(c.getString(3));
				robot.setAutoQueryCommand(c.getString(4));
				robots.add(robot);
			}
		} finally {
			c.close();
		}
		return robots;
	}

	private void refresh() {
		HttpToolkit http = new HttpToolkit(ROBOT_URL);
		int status = http.DoGet();
		ArrayList<Robot> robots = null;
		if (status == HttpToolkit.SERVER_SUCCESS) {
			try {
				JSONArray array = new JSONArray(http.GetResponse());
				robots = new ArrayList<Robot>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Robot robot = new Robot();
					robot.setId(json.getLong("id"));
					robot.setName(json.optString("name"));
					robot.setAvatar(json.optString("avatar"));
					robot.setCommandType(json.optString("command_type"));
					robot.setAutoQueryCommand(json.optString("auto_query_command", "[]"));
					robots.add(robot);
				}
			} catch (JSONException e) {
				Log.e(TAG, "robot list: " + e);
				robots = null;
			}
		} else {
			Log.e(TAG, "robot list: " + status + " " + http.GetResponse());
		}
		boolean changed = false;
		synchronized (this) {
			mRefreshing = false;
			if (robots != null) {
				mRefreshed = true;
				changed = !text(robots).equals(text(mRobots));
				mRobots = robots;
				if (changed) {
					store(robots);
				}
			}
		}
		if (changed) {
			CardManager.getInstance().notifyCacheChanged();
		}
	}

	private void store(ArrayList<Robot> robots) {
		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		db.beginTransaction();
		try {
			db.delete(TABLE, null, null);
			for (Robot robot : robots) {
				ContentValues values = new ContentValues();
				values.put(COLUMNS[0], robot.getId());
				values.put(COLUMNS[1], robot.getName());
				values.put(COLUMNS[2], robot.getAvatar());
				values.put(COLUMNS[3], robot.getCommandType());
				values.put(COLUMNS[4], robot.getAutoQueryCommand());
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static String text(ArrayList<Robot> robots) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; robots != null && i < robots.size(); i++) {
			Robot r = robots.get(i);
			sb.append(r.getId()).append('\u0001').append(r.getName()).append('\u0001').append(r.getAvatar())
					.append('\u0001').append(r.getCommandType()).append('\u0001').append(r.getAutoQueryCommand()).append('\n');
		}
		return sb.toString();
	}
}
