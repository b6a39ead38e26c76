/*
 * Tracks the newest magazine issue number in preferences and its cover URL in the "issues" SQLite
 * table of the main context. init loads the stored number, or 0 if none is stored. updateIssue
 * raises that number when a higher one arrives and clears the news store through NewsDataHelper
 * before writing the row.
 */
package at.vallezo.app.datahelper;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.vallezo.app.ValleZoMain;

public class IssueDataHelper{
	private static IssueDataHelper instance = new IssueDataHelper();
	private ValleZoMain context;
	
	private int issueNumber;
	
	public static IssueDataHelper getInstance(){
		return instance;
	}
	
	public static void init(ValleZoMain ctxt){
		instance.context = ctxt;
		instance.issueNumber = ctxt.preferences.getInt("CurrentIssueNumber", 0);
	}
	
	public void updateIssue(int number, String picture_url){
		SQLiteDatabase db = context.sql.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		// A lower or equal number keeps the stored number, but its row is still written below.
		if(number > this.issueNumber){
			//Sollte neuere Ausgabe auftauchen, News löschen
			
			SharedPreferences.Editor editor = context.preferences.edit();
			editor.putInt("CurrentIssueNumber", number);
			editor.commit();
			this.issueNumber = number;
			
			NewsDataHelper.getInstance().clearDB();
		}
		
		
		cv.put("'iN'", number); //iN = Issue Number
		cv.put("pU", picture_url);
		
		// If no row was updated, the table is emptied and this issue is inserted as its only row.
		if (db.update("issues",cv,"'iN'=?",new String[] { String.valueOf(number) })==0){
			System.out.println("inserted");

			db.execSQL("DELETE FROM issues;");
			db.execSQL("INSERT INTO issues ('iN', 'pU') VALUES (?, ?)", new Object[] { String.valueOf(number), picture_url });
		}else{
			System.out.println("updated");
		}
	}	
	
	
	//gets the cover image URL of the current issue
	public String getCoverUrl(){
		
		SQLiteDatabase db = context.sql.getReadableDatabase();
		
		String[] columns = new String[1];
		columns[0]="pU"; //pU = Picture URL
		
		// The limit "0, 1" reads at most one row.
		Cursor result = db.query("issues", columns, null, null, null, null, "'iN' DESC ", "0, 1"); //iN = Issue Number
		// null while no issue is stored
		String url = result.moveToFirst() ? result.getString(result.getColumnIndex("pU")) : null;
		result.close();
		return url;
	}
	
	
	public int getCurrentIssueNumber(){
		return issueNumber;
	}
}
