/*
 * Wraps a content provider of point-of-interest rows in static calls that insert, update, query
 * and delete them, plus the photo rows and photo folders tied to each point. Each full write fills
 * a ContentValues with the id, name, category, X and Y columns, the serialized
 * ProfilePoiGpsDataData in IPOI_DATA and a change flag in IPOI_CHANGE. Reads turn cursor rows back
 * into LocalProfilePoiGpsDataData objects. Rows are addressed by a local or a remote id, passed as
 * the selection string, and the local id wins when both are given. Deletes also remove the point's
 * photo folders, located through GetFreeSpace.
 */
package tw.com.velrenia.ipoi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import tw.com.velrenia.io.AnyFileUtils;
import tw.com.velrenia.io.FileIO_Common_Variable;
import tw.com.velrenia.io.GetFreeSpace;

public class ipoiController {
	
	/**
	 * The constructor keeps nothing; every method is static and takes its Context on each call.
	 */
	public ipoiController(Context context){
		
	}
	
	// Profile POI GPS Data Data => ipoiData
	static public long AddPOI(ProfilePoiGpsDataData ppgdd, int regionFlag, Integer CategoryID,Context context){
		return AddPOI(ppgdd,regionFlag,CategoryID,context,null);
	}
	/**
	 * Fills missing fields on the passed object before it is serialized, so the stored blob and
	 * the columns carry the same defaults. A null or empty name becomes DefaultPOIName, or
	 * "Unnamed" when that is null too. A non-null CategoryID overrides the object's category. The
	 * insert result is read as a bare number, so a returned Uri whose text isn't numeric makes
	 * Long.valueOf throw.
	 */
	static public long AddPOI(ProfilePoiGpsDataData ppgdd, int regionFlag, Integer CategoryID,Context context,String DefaultPOIName) {
		
		
		if (ppgdd.category.id==null) ppgdd.category.id =0;
		if (CategoryID!=null)  ppgdd.category.id =CategoryID;
	
		if (ppgdd.name==null || ppgdd.name.equalsIgnoreCase("")) {ppgdd.name = DefaultPOIName==null? "Unnamed":DefaultPOIName;}
		if (ppgdd.tel==null) ppgdd.tel ="";
		if (ppgdd.address==null) ppgdd.address ="";
		if (ppgdd.createTime==null) ppgdd.createTime ="";
		if (ppgdd.description==null) ppgdd.description ="";
		if (ppgdd.visibility==null) ppgdd.visibility =0;
		

		
		
		ContentValues values = new ContentValues();
		values.put("IPOI_PID", ppgdd.id);	
		values.put("IPOI_NAME", ppgdd.name);
		values.put("IPOI_CATEGORY", ppgdd.category.id);
		values.put("_IPOI_X", ppgdd.gpsDataData.x);
		values.put("_IPOI_Y", ppgdd.gpsDataData.y);
		values.put("IPOI_DATA", ipoiDatabaseHelper.serializeObject(ppgdd));
		values.put("IPOI_CHANGE", regionFlag);
		Uri uri_result	= null;
		uri_result		= context.getContentResolver().insert(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/INSERT_A_DATA"), values);
		Long id = Long.valueOf(uri_result.toString());
		return id;
	}
	
	// Local Profile Poi Gpsdata Data => ipoiData
	static public boolean UpdatePOIByLocalProfilePoiGpsDataData(LocalProfilePoiGpsDataData lppgdd,int regionFlag,Context context){
		
		// A row whose change status is 1 keeps flag 1, whatever regionFlag the caller passes.
		if (lppgdd.ChangeStatus==1) regionFlag=1;
		
		// With no blob attached, the stored row is reloaded by local id and the list fields are
		// copied onto its blob. That blob is attached to lppgdd first, so the caller's object sees
		// the edits. An empty PoiID leaves the blob's id as stored, and a non-numeric one makes
		// Integer.valueOf throw. QueryPoiData returns null for a missing row, so this path needs
		// the local id to exist.
		if (lppgdd.PoiData==null){
			LocalProfilePoiGpsDataData oppgdd = ipoiController.QueryPoiData(null, lppgdd.LocalID, context);
			lppgdd.PoiData = oppgdd.PoiData;
			if (lppgdd.PoiID.length()>0)
				oppgdd.PoiData.id = Integer.valueOf(lppgdd.PoiID);
			oppgdd.PoiData.name = lppgdd.PoiName;
			oppgdd.PoiData.category.id = lppgdd.CategoryID;
			oppgdd.PoiData.gpsDataData.x = lppgdd.X;
			oppgdd.PoiData.gpsDataData.y = lppgdd.Y;
			
			UpdatePOIByProfilePoiGpsDataData(oppgdd.PoiData,regionFlag,lppgdd.LocalID,context);
		} else {
			UpdatePOIByProfilePoiGpsDataData(lppgdd.PoiData,regionFlag,lppgdd.LocalID,context);
		}
 
			
		return true;
	}
	
	// Profile POI GPS Data Data => ipoiData
	static public boolean UpdatePOIByProfilePoiGpsDataData(ProfilePoiGpsDataData ppgdd,int regionFlag,String LocalID,Context context){
		
		
	
		// Unlike AddPOI, a null name becomes an empty string rather than a default name, and the
		// category is left as it is.
		if (ppgdd.name==null) ppgdd.name ="";
		if (ppgdd.tel==null) ppgdd.tel ="";
		if (ppgdd.address==null) ppgdd.address ="";
		if (ppgdd.description==null) ppgdd.description ="";
		if (ppgdd.createTime==null) ppgdd.createTime ="";
		if (ppgdd.visibility==null) ppgdd.visibility =0;
		
		ContentValues values = new ContentValues();
		values.put("IPOI_PID", ppgdd.id);	
		values.put("IPOI_NAME", ppgdd.name);
		values.put("IPOI_CATEGORY", ppgdd.category.id);
		values.put("_IPOI_X", ppgdd.gpsDataData.x);
		values.put("_IPOI_Y", ppgdd.gpsDataData.y);
		values.put("IPOI_DATA", ipoiDatabaseHelper.serializeObject(ppgdd));
		values.put("IPOI_CHANGE", regionFlag);
		// A non-null LocalID selects the row by local id. Otherwise ppgdd.id picks it by remote
		// id, so the id must then be set.
		if (LocalID!=null){
			context.getContentResolver().update(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYLID"), values, LocalID, null);
		} else {
			context.getContentResolver().update(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYPID"), values, ppgdd.id.toString(), null);
		}
		
		return true;
	}

	/**
	 * Rewrites only IPOI_CHANGE and leaves the blob and other columns as stored. localPID wins
	 * over Remote_PID_ForQuery when both are given.
	 */
	static public boolean UpdatePOIStatus(int regionFlag, String Remote_PID_ForQuery, String localPID, Context context){
		ContentValues values = new ContentValues();
		values.put("IPOI_CHANGE", regionFlag);
		if (localPID!=null){
			context.getContentResolver().update(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYLID"), values, localPID, null);
		} else {
			context.getContentResolver().update(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYPID"), values, Remote_PID_ForQuery, null);
		}	
		
		return true;
	}
	
	
	/**
	 * Stores the point's id in PHOTO_PID for the photo rows the provider matches with the local id
	 * passed as the selection.
	 */
	static public boolean UpdatePhotoList(ProfilePoiGpsDataData PoiGpsData, String PoiLocalI,Context context){
		ContentValues values = new ContentValues();
		values.put("PHOTO_PID", PoiGpsData.id);
		context.getContentResolver().update(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/PHOTO_UPDATE_BY_LID"), values, PoiLocalI, null);
		return true;
	}
	
	static public boolean DeletePhotoListByFileName(String FileName,Context context){
		context.getContentResolver().delete(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/PHOTO_DELETE_BY_NAME"), FileName, null);
		return true;
	}
	
	/**
	 * Looks up the local id first, because the photo folders are named after it and not after the
	 * remote id. Only a single matching row leads to deletion; zero or several matches return
	 * false and touch nothing.
	 */
	static public boolean DeletePoiByPID(String DeletePOIRemoteID,String mainFolderPath,Context context){
		boolean bDeleteSuccess = false;
		
		Cursor cursor	= context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_LID_BY_PID"), null, DeletePOIRemoteID, null, null);
		
		if(cursor.getCount() == 1){		
			cursor.moveToFirst();
			String nowLid = String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
			
			// Photos may sit in two places: the storage root GetFreeSpace picks for a 1-byte need,
			// and mainFolderPath. The folder is removed from both before the row is deleted.
			String externalFolderPath = GetFreeSpace.getPath_with_EnoughSpace(1,context) +FileIO_Common_Variable.fileSeparator+"MelriDorPhoto"+FileIO_Common_Variable.fileSeparator+nowLid;
			String mainStorageFolderPath = mainFolderPath+FileIO_Common_Variable.fileSeparator+"MelriDorPhoto"+FileIO_Common_Variable.fileSeparator+nowLid;
			AnyFileUtils.delete(new File(externalFolderPath));
			AnyFileUtils.delete(new File(mainStorageFolderPath));
			
			context.getContentResolver().delete(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/DELETE_A_DATA_BYPID"), DeletePOIRemoteID, null);
			
			bDeleteSuccess = true;
		}
		
		return bDeleteSuccess;
	}
	
	
	/**
	 * Any exception from the provider is caught and reported as false.
	 */
	static public boolean ClearIPOIData(Context context){
		boolean bDeleteSuccess = false;
		try{	
			context.getContentResolver().delete(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/CLEAR_IPOI_DATA"), null, null);
			
			bDeleteSuccess = true;
		}
		catch(Exception e){
			bDeleteSuccess = false;
		}
	return bDeleteSuccess;
	}
	
	
	/**
	 * The row is deleted first, and the photo folders only when the provider reports at least one
	 * deleted row. The result is true either way.
	 */
	static public boolean DeletePoiByLID(String DeletePOILocalID,String mainFolderPath,Context context){
		int deletedCount	= context.getContentResolver().delete(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/DELETE_A_DATA_BYLID"), DeletePOILocalID, null);
		
		
	if(deletedCount>0){
		
		String externalFolderPath = GetFreeSpace.getPath_with_EnoughSpace(1,context) +FileIO_Common_Variable.fileSeparator+"MelriDorPhoto"+FileIO_Common_Variable.fileSeparator+DeletePOILocalID;
		String mainStorageFolderPath = mainFolderPath+FileIO_Common_Variable.fileSeparator+"MelriDorPhoto"+FileIO_Common_Variable.fileSeparator+DeletePOILocalID;
		AnyFileUtils.delete(new File(externalFolderPath));
		AnyFileUtils.delete(new File(mainStorageFolderPath));
		
	}
		
		return true;
	}
	
	static public Cursor QueryUpPhotoList(Context context){
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/PHOTO_QUERY_ALL_DATA"),null,null, null, null);
		return cursor;
	}
	
	
	
	/**
	 * Codes 147 and 148 each pick a sort column. 149, 0 and any other value leave the order null,
	 * which lets the provider choose. isSearchRecord keeps only rows of category 12, while false
	 * keeps every other category, so the two lists never overlap.
	 */
	static public Cursor QueryAllIPoiData(int sortingType, boolean isSearchRecord,Context context){
		
		String sortOder = null;
		switch(sortingType){
		
		case 147:
			sortOder = "IPOI_PID DESC";
		break;
		case 148:
			sortOder = "IPOI_CATEGORY ASC" ;
		break;
		case 149:
			sortOder = null ;
		break;
		case 0:
			sortOder = null ;
		break;
		}
		
		
		Cursor cursor = isSearchRecord? context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_ALL_DATA"),null,"IPOI_CATEGORY == 12", null, sortOder):
										context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_ALL_DATA"),null,"IPOI_CATEGORY <> 12", null, sortOder);

		return cursor;
	}
	
	
	/**
	 * Only the first matching row is read; a null cursor or no rows gives null. Null text columns
	 * become empty strings, and null coordinates become "0".
	 */
	static public LocalProfilePoiGpsDataData QueryPoiData(String RemoteID, String LocalID, Context context){
		
		LocalProfilePoiGpsDataData lppgdd = null;
		
		Cursor cursor;
		if (LocalID!=null){
			cursor = context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_A_DATA_BYLID"), null, LocalID, null, null);
		} else {
			cursor = context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_A_DATA_BYPID"), null, RemoteID, null, null);
		}
		
		if((cursor!=null)&&(cursor.getCount()>0)){
			cursor.moveToFirst();
			lppgdd = new LocalProfilePoiGpsDataData();
			
			lppgdd.LocalID 			= String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
			lppgdd.PoiID 			= cursor.getString(cursor.getColumnIndex("IPOI_PID"));
			lppgdd.PoiName 			= cursor.getString(cursor.getColumnIndex("IPOI_NAME"));
			lppgdd.X 				= cursor.getString(cursor.getColumnIndex("_IPOI_X"));
			lppgdd.Y 				= cursor.getString(cursor.getColumnIndex("_IPOI_Y"));
			lppgdd.CategoryID 			= cursor.getInt(cursor.getColumnIndex("IPOI_CATEGORY"));
			lppgdd.PoiData			= (ProfilePoiGpsDataData) ipoiDatabaseHelper.deserializeObject(cursor.getBlob(cursor.getColumnIndex("IPOI_DATA")));
			lppgdd.ChangeStatus		= cursor.getInt(cursor.getColumnIndex("IPOI_CHANGE"));
			
				
			if(lppgdd.CategoryID 	== null)lppgdd.CategoryID 	=0;
			if(lppgdd.PoiID 		== null)lppgdd.PoiID 		="";
			if(lppgdd.PoiName 		== null)lppgdd.PoiName 		="";
			if(lppgdd.X 			== null)lppgdd.X 			="0";
			if(lppgdd.Y 			== null)lppgdd.Y 			="0";
		}
		
		return lppgdd;

	}
	
	/**
	 * Returns null only when the query gives no cursor, and an empty list when it has no rows.
	 * Rows whose IPOI_CHANGE is 2 are skipped unless isShowDeleteData is set; the cursor is
	 * advanced before continue so the loop stays in step with the rows. With CorrectData, null
	 * coordinates become empty strings, unlike QueryPoiData's "0". IPOI_DATA is not read here, so
	 * PoiData is never filled from the row.
	 */
	static public ArrayList<LocalProfilePoiGpsDataData> GetAllPoiList(boolean isShowDeleteData,boolean CorrectData,int sortingType ,Context context){
		
		ArrayList<LocalProfilePoiGpsDataData> lppgddArray = new ArrayList<LocalProfilePoiGpsDataData>();
		lppgddArray.clear();
		Cursor Uri = QueryAllIPoiData(sortingType,false,context);
		if( Uri != null )
		{
			int count = Uri.getCount();
			if ( count!=0)
			{
				Uri.moveToFirst();	
				for ( int i=0; i<count; i++ )
				{
					
					LocalProfilePoiGpsDataData lppgdd = new LocalProfilePoiGpsDataData();
					lppgdd.LocalID 			= String.valueOf(Uri.getInt(Uri.getColumnIndex("IPOI_LID")));
					lppgdd.PoiID 			= Uri.getString(Uri.getColumnIndex("IPOI_PID"));
					lppgdd.PoiName 			= Uri.getString(Uri.getColumnIndex("IPOI_NAME"));
					lppgdd.X 				= Uri.getString(Uri.getColumnIndex("_IPOI_X"));
					lppgdd.Y 				= Uri.getString(Uri.getColumnIndex("_IPOI_Y"));
					lppgdd.CategoryID 			= Uri.getInt(Uri.getColumnIndex("IPOI_CATEGORY"));
					lppgdd.ChangeStatus		= Uri.getInt(Uri.getColumnIndex("IPOI_CHANGE"));
					
					
					if (!isShowDeleteData&&lppgdd.ChangeStatus==2){
						Uri.moveToNext();
						continue;
					}
					
					if (CorrectData){
						if(lppgdd.CategoryID 	== null)lppgdd.CategoryID 	=0;
						if(lppgdd.PoiID 		== null)lppgdd.PoiID 		="";
						if(lppgdd.PoiName 		== null)lppgdd.PoiName 		="";
						if(lppgdd.X 			== null)lppgdd.X 			="";
						if(lppgdd.Y 			== null)lppgdd.Y 			="";
					}
					lppgddArray.add(lppgdd);
					Uri.moveToNext();
				}
					
			}
			
		}	
		else lppgddArray = null;
		
		return lppgddArray;
	}
	
	/**
	 * Same walk as GetAllPoiList, but over the category-12 rows that QueryAllIPoiData returns when
	 * isSearchRecord is true.
	 */
	static public ArrayList<LocalProfilePoiGpsDataData> GetSearchRecordPoiList(boolean isShowDeleteData,boolean CorrectData,int sortingType,Context context){
		
		ArrayList<LocalProfilePoiGpsDataData> lppgddArray = new ArrayList<LocalProfilePoiGpsDataData>();
		lppgddArray.clear();
		Cursor Uri = QueryAllIPoiData(sortingType,true,context);
		if( Uri != null )
		{
			int count = Uri.getCount();
			if ( count!=0)
			{
				Uri.moveToFirst();	
				for ( int i=0; i<count; i++ )
				{
					LocalProfilePoiGpsDataData lppgdd = new LocalProfilePoiGpsDataData();
					lppgdd.LocalID 			= String.valueOf(Uri.getInt(Uri.getColumnIndex("IPOI_LID")));
					lppgdd.PoiID 			= Uri.getString(Uri.getColumnIndex("IPOI_PID"));
					lppgdd.PoiName 			= Uri.getString(Uri.getColumnIndex("IPOI_NAME"));
					lppgdd.X 				= Uri.getString(Uri.getColumnIndex("_IPOI_X"));
					lppgdd.Y 				= Uri.getString(Uri.getColumnIndex("_IPOI_Y"));
					lppgdd.CategoryID 			= Uri.getInt(Uri.getColumnIndex("IPOI_CATEGORY"));
					lppgdd.ChangeStatus		= Uri.getInt(Uri.getColumnIndex("IPOI_CHANGE"));
					
					
					if (!isShowDeleteData&&lppgdd.ChangeStatus==2){
						Uri.moveToNext();
						continue;
					}
					
					if (CorrectData){
						if(lppgdd.CategoryID 	== null)lppgdd.CategoryID 	=0;
						if(lppgdd.PoiID 		== null)lppgdd.PoiID 		="";
						if(lppgdd.PoiName 		== null)lppgdd.PoiName 		="";
						if(lppgdd.X 			== null)lppgdd.X 			="";
						if(lppgdd.Y 			== null)lppgdd.Y 			="";
					}
					lppgddArray.add(lppgdd);
					Uri.moveToNext();
				}
					
			}
			
		}	
		else lppgddArray = null;
		
		return lppgddArray;
	}
	
	/**
	 * Each point whose category equals NeedToChangeID is moved to ChangTo in the list and written
	 * back with flag 3. That flag becomes 1 for rows already at change status 1. Each match is a
	 * separate provider update, and a point without PoiData is reloaded by its LocalID before the
	 * write.
	 */
	static public void ChangePoiCategoryIdToOther(ArrayList<LocalProfilePoiGpsDataData> PoiInfoList,int NeedToChangeID,int ChangTo,Context context){
		for (int i=0;i<PoiInfoList.size();i++){
			if (PoiInfoList.get(i).CategoryID==NeedToChangeID){
				PoiInfoList.get(i).CategoryID = ChangTo;
				UpdatePOIByLocalProfilePoiGpsDataData(PoiInfoList.get(i),3,context);
			}
		}
	}
	
	/**
	 * Returns how many rows the provider's count query yields, taken from getCount. LocalID is
	 * used when both ids are given.
	 */
	static public int QueryPOICount(String RemoteID, String LocalID, Context context){
		Cursor cursor;
		if (LocalID!=null){
			cursor = context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_DATA_COUNT_BYLID"), null, LocalID, null, null);
		} else {
			cursor = context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_DATA_COUNT_BYPID"), null, RemoteID, null, null);
		}
		return 	cursor.getCount();
	}


	// Maps a category id between the MelriDor and the local numbering; unknown ids give 0.
	static public int ConvertMelriDorCategory(int CategoryID,boolean melriDor) {
		// For example, 9 maps to 7 with melriDor true, and 7 maps back to 9 with false. An id
		// outside the table, such as 1 going forward, leaves result at 0.
		int result=0;
		// melriDor true maps from the MelriDor numbering to local ids; false maps back, so the two
		// tables are inverses.
		if (melriDor) {
			switch(CategoryID) {
			case 2: result = 5; break; 
			case 4: result = 6; break; 
			case 6: result = 1; break; 
			case 7: result = 2; break; 
			case 8: result = 3; break; 
			case 9: result = 7; break; 
			case 10: result = 8; break; 
			case 11: result = 63; break; 
			}	
		} else {
			switch(CategoryID) {
			case 1: result = 6; break; 
			case 2: result = 7; break; 
			case 3: result = 8; break; 
			case 5: result = 2; break; 
			case 6: result = 4; break; 
			case 7: result = 9; break; 
			case 8: result = 10; break; 
			case 63: result = 11; break; 
			}	
		}
		return result;
	}
}
