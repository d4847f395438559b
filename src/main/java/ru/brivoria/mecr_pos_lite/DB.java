/*
 * Stores the point-of-sale data in a local SQLite database: the product catalogue with its folder
 * tree, agents, agent operations, buyers, cashiers, beer taps, cash registers, saved checks and
 * their sale lines. A DB is built with a Context, which fixes the file path. open() must be called
 * before any other method, because every query goes through the SQLiteDatabase it creates.
 * DBHelper creates the schema, upgrades it one version at a time and adds a few objects on every
 * open. Most writes either return an ErrMessage whose code 0 means success, or return a Cursor
 * that the caller must close. ДобавитьЧек also reads the current receipt from the shared AppState,
 * so it must run while AppState still holds the receipt being saved.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.util.FileOperate;

public class DB {
	
	/**
	 * Column names of the product table. PRODUCT_FOLDER reuses five of them (PROD_ID,
	 * PROD_THIS_FOLDER, PROD_CODE, PROD_NAME, PROD_FOLDER_CODE), so one cursor layout can serve
	 * both tables in getProducts.
	 */
	public static final String TABLE_PRODUCT="PRODUCT";
	public static final String PROD_ID 								= "_id";
	public static final String PROD_THIS_FOLDER 					= "PROD_THIS_FOLDER";
	public static final String PROD_CODE 							= "PROD_CODE";
	public static final String PROD_NAME 							= "PROD_NAME";
	public static final String PROD_FOLDER_CODE 					= "PROD_FOLDER_CODE";
	public static final String PROD_PRICE 							= "PROD_PRICE";
	public static final String PROD_TYPE 							= "PROD_TYPE";
	public static final String PROD_UNIT 							= "PROD_UNIT";
	public static final String PROD_AGENT 							= "PROD_AGENT";
	public static final String PROD_AGENTS_OP 						= "PROD_AGENTS_OP";
	public static final String PROD_SHTRIH_KOD 						= "PROD_SHTRIH_KOD";
	public static final String PROD_MARKED_SIGN 					= "PROD_MARKED_SIGN";
	public static final String PROD_TAX 							= "PROD_TAX";
	public static final String PROD_PRODUCT_TYPE_CODE 				= "PROD_PRODUCT_TYPE_CODE";
	public static final String PROD_EXCISE 							= "PROD_EXCISE";
	public static final String PROD_IKPU 							= "PROD_IKPU";
	public static final String PROD_MARKED_TYPE 					= "PROD_MARKED_TYPE";
	public static final String PROD_IS_PART_MARKED 					= "PROD_IS_PART_MARKED";
	public static final String PROD_PARTS_IN_MARKED 				= "PROD_PARTS_IN_MARKED";
	public static final String PROD_MEASURE_QUANTITY 				= "PROD_MEASURE_QUANTITY";
	
	
	/**
	 * Has no column constants of its own; its columns are the five shared PROD_ names, and
	 * PROD_FOLDER_CODE holds the PROD_CODE of the parent folder, with 0 meaning the root.
	 */
	public static final String TABLE_PRODUCT_FOLDER="PRODUCT_FOLDER";
	
	/**
	 * Sale lines of a saved check; SALE_CH_ID holds the CHECKS._id of the owning check, and
	 * deleting that check removes these rows through the CHECKS_BD0 trigger.
	 */
	public static final String TABLE_SALES="SALES";
	public static final String SALE_ID 								= "_id";
	public static final String SALE_CH_ID 							= "SALE_CH_ID";
	public static final String SALE_NPP 							= "SALE_NPP";
	public static final String SALE_PROD_CODE 						= "SALE_PROD_CODE";
	public static final String SALE_PROD_NAME 						= "SALE_PROD_NAME";
	public static final String SALE_PRICE 							= "SALE_PRICE";
	public static final String SALE_QTY 							= "SALE_QTY";
	public static final String SALE_SUM 							= "SALE_SUM";
	public static final String SALE_TAX_TYPE 						= "SALE_TAX_TYPE";
	public static final String SALE_TAX_SUM 						= "SALE_TAX_SUM";
	public static final String SALE_PAYMENT_FORM_CODE 				= "SALE_PAYMENT_FORM_CODE";
	public static final String SALE_PRODUCT_TYPE_CODE 				= "SALE_PRODUCT_TYPE_CODE";
	public static final String SALE_PROD_TYPE 						= "SALE_PROD_TYPE";
	public static final String SALE_PROD_UNIT 						= "SALE_PROD_UNIT";
	public static final String SALE_AGENT 							= "SALE_AGENT";
	public static final String SALE_DISCOUNT_PROC 					= "SALE_DISCOUNT_PROC";
	public static final String SALE_DISCOUNT_SUM 					= "SALE_DISCOUNT_SUM";
	public static final String SALE_DISCOUNT_PROC_SUM 				= "SALE_DISCOUNT_PROC_SUM";
	public static final String SALE_EXCISE 							= "SALE_EXCISE";
	public static final String SALE_SHTRIH_KOD 						= "SALE_SHTRIH_KOD";
	public static final String SALE_MARKING_DATA 					= "SALE_MARKING_DATA";
	
	/**
	 * Saved checks. ДобавитьЧек always writes CH_IS_CORRECTION and CH_CORRECTION_TYPE, because
	 * onCreate declares both NOT NULL.
	 */
	public static final String TABLE_CHECKS="CHECKS";
	public static final String CH_ID 								= "_id";
	public static final String CH_NCHECK 							= "CH_NCHECK"; 
	public static final String CH_NKL 								= "CH_NKL";
	public static final String CH_DATE 								= "CH_DATE";
	public static final String CH_TIME 								= "CH_TIME";
	public static final String CH_FN_NUM 							= "CH_FN_NUM";
	public static final String CH_FD_NUM 							= "CH_FD_NUM";
	public static final String CH_FD_SIGN 							= "CH_FD_SIGN";
	public static final String CH_FISCAL_DATETIME 					= "CH_FISCAL_DATETIME";
	public static final String CH_PAYMENT 							= "CH_PAYMENT";
	public static final String CH_SUM 								= "CH_SUM";
	public static final String CH_PAY_CASH 							= "CH_PAY_CASH";
	public static final String CH_PAY_ECASH 						= "CH_PAY_ECASH";
	public static final String CH_PAY_PREPAYMENT 					= "CH_PAY_PREPAYMENT";
	public static final String CH_PAY_CREDIT 						= "CH_PAY_CREDIT";
	public static final String CH_PAY_CONSIDERATION 				= "CH_PAY_CONSIDERATION";
	public static final String CH_CLOSED 							= "CH_CLOSED";
	public static final String CH_OF_SALE 							= "CH_OF_SALE";
	public static final String CH_TYPE 								= "CH_TYPE";
	public static final String CH_SNO_ID 							= "CH_SNO_ID";
	public static final String CH_ADDITIONALPROPS 					= "CH_ADDITIONALPROPS";
	public static final String CH_BUYER_NAME 						= "CH_BUYER_NAME";
	public static final String CH_BUYER_INN 						= "CH_BUYER_INN";
	public static final String CH_BUYER_CONTACT 					= "CH_BUYER_CONTACT";
	public static final String CH_IS_CORRECTION 					= "CH_IS_CORRECTION";
	public static final String CH_CORRECTION_TYPE 					= "CH_CORRECTION_TYPE";
	public static final String CH_CORRECTION_DOC_DATE 				= "CH_CORRECTION_DOC_DATE";
	public static final String CH_CORRECTION_DOC_NUM 				= "CH_CORRECTION_DOC_NUM";
	
	/**
	 * The three values ДобавитьЧек stores in CH_PAYMENT: cash only, cashless only, or any other
	 * mix of amounts.
	 */
	public static final String CH_PAYMENT_Нал 		= "Нал";
	public static final String CH_PAYMENT_Безнал 	= "Безнал";
	public static final String CH_PAYMENT_Смеш 		= "Смеш";
	
	/**
	 * One row per pair of FN number and register number; ДобавитьЧек inserts the row the first
	 * time the pair appears and updates it when a later check reports other values.
	 */
	public static final String TABLE_KKT="KKT";
	public static final String KKT_ID="_id";
	public static final String KKT_MODEL="KKT_MODEL";
	public static final String KKT_KKT_NUM="KKT_KKT_NUM";
	public static final String KKT_FN_NUM="KKT_FN_NUM";
	public static final String KKT_FFD_FN_VER="KKT_FFD_FN_VER";
	public static final String KKT_FFD_KKT_VER="KKT_FFD_KKT_VER";
	public static final String KKT_FFD_TOTAL_VER="KKT_FFD_TOTAL_VER";
	public static final String KKT_MAC="KKT_MAC";
	public static final String KKT_PROGRAM_VER="KKT_PROGRAM_VER";
	public static final String KKT_PROGRAM_DATE="KKT_PROGRAM_DATE";
	public static final String KKT_PROTOCOL_VER="KKT_PROTOCOL_VER";
	public static final String KKT_CRC="KKT_CRC";

	
	//!@ справочник агентов
	public static final String TABLE_AGENTS="AGENTS";
	/**
	 * Agent rows; ПолучитьАгентJSON turns one of them into the JSON object that is stored in
	 * SALE_AGENT.
	 */
	public static final String AGENT_ID="_id";
	public static final String AGENT_NAME="AGENT_NAME";
	public static final String AGENT_CODE="AGENT_CODE";
	public static final String AGENT_PAYING_PHONE="AGENT_PAYING_PHONE";
	public static final String AGENT_TRANSF_NAME="AGENT_TRANSF_NAME";
	public static final String AGENT_TRANSF_INN="AGENT_TRANSF_INN";
	public static final String AGENT_TRANSF_ADDRESS="AGENT_TRANSF_ADDRESS";
	public static final String AGENT_TRANSF_PHONE="AGENT_TRANSF_PHONE";
	public static final String AGENT_OPERATOR_PHONE="AGENT_OPERATOR_PHONE";
	public static final String AGENT_SUPPLIER_PHONE="AGENT_SUPPLIER_PHONE";
	public static final String AGENT_SUPPLIER_INN="AGENT_SUPPLIER_INN";
	public static final String AGENT_SUPPLIER_NAME="AGENT_SUPPLIER_NAME";

	//!@ справочник покупателей
	public static final String TABLE_BUYERS="BUYERS";
	public static final String BUYER_ID="_id";
	public static final String BUYER_NAME="BUYER_NAME";
	public static final String BUYER_TYPE="BUYER_TYPE";
	public static final String BUYER_EMAIL="BUYER_EMAIL";
	public static final String BUYER_TELEPHONE="BUYER_TELEPHONE";
	public static final String BUYER_INN="BUYER_INN";

	//!@ справочник кассиров
	public static final String TABLE_CASHIERS="CASHIERS";
	public static final String CASHIER_ID="_id";
	public static final String CASHIER_NAME="CASHIER_NAME";
	public static final String CASHIER_INN="CASHIER_INN";
	public static final String CASHIER_PASWORD="CASHIER_PASWORD";
	
	public static final String TABLE_BEER_TAP="BEER_TAP";
	public static final String BEER_TAP_ID="_id";
	public static final String BEER_TAP_NAME="BEER_TAP_NAME";
	public static final String BEER_TAP_PRODUCT="BEER_TAP_PRODUCT";
	public static final String BEER_TAP_MARK="BEER_TAP_MARK";
	
	/**
	 * Agent operations, referenced from PRODUCT.PROD_AGENTS_OP. This table is created in onCreate
	 * and again, if missing, in onOpen.
	 */
	public static final String TABLE_AGENTS_OPERS="AGENTS_OPERS";
	public static final String PAO_ID="_id";
	public static final String PAO_OPER_NAME="PAO_OPER_NAME";

	
	/**
	 * Absolute path of the database file; the constructor sets it and open() creates its parent
	 * directory.
	 */
	public String DB_NAME 				= "";
	/**
	 * Current schema version. onCreate builds this version directly, and onUpgrade calls migrate
	 * once for each version above the stored one, so raising the number needs a matching migrate
	 * case.
	 */
	public static final int DB_VERSION = 21;


	/**
	 * Fills AppState.fileDirAppHome first when it is empty, because DB_NAME is built from it; the
	 * database file therefore lives in a "database" subfolder of that home directory.
	 */
	public DB(Context ctx) {
		mCtx = ctx;
		
		// инициализация глобаиьных переменных
		if(TextUtils.isEmpty(AppState.fileDirAppHome )) {
			AppState.setFileDirAppHome(ctx);
		}
		
		DB_NAME = AppState.fileDirAppHome + "/database/" + "MercPosLite_DB";
	}
	
	/**
	 * Set by the constructor and open(); mDB stays null until open() runs, so every query method
	 * depends on open() having been called first.
	 */
	private Context mCtx;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDB;
	
	/**
	 * Exposes the open connection to callers that run their own statements; it returns null before
	 * open().
	 */
	public SQLiteDatabase getmDB(){
		return mDB;
	}

	/**
	 * Creates the folder of the database file before SQLiteOpenHelper opens it, since the path is
	 * outside the default database directory. getWritableDatabase runs onCreate or onUpgrade and
	 * then onOpen.
	 */
	public void open() {
		// Takes the directory part of DB_NAME, for example ".../database" out of
		// ".../database/MercPosLite_DB".
		String path = new File(DB_NAME).getParent().toString();
		FileOperate.createPath(path);
		mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		mDB = mDBHelper.getWritableDatabase();
		// PRODUCT_FOLDER_DELETE deletes subfolders, so it must fire again for them
		mDB.execSQL("PRAGMA recursive_triggers = ON");
	}
	
	/**
	 * Closing the helper closes mDB as well; calling it before open() does nothing because
	 * mDBHelper is still null.
	 */
	public void close() {
		if (mDBHelper!=null) mDBHelper.close();
	}
	
	/**
	 * addFilds is pasted in as the SELECT column list, for example "*" or "_id, CH_SUM". Only
	 * checks of the FN number currently held in AppState.kkt are returned, and the caller closes
	 * the cursor.
	 */
	public Cursor getChecks(String addFilds){
		
		String filter=CH_FN_NUM+" = '"+AppState.kkt.fnNum+"'";

		String sql = "SELECT " + addFilds +
				" FROM " + TABLE_CHECKS +
				" WHERE " + filter;
		
		Cursor cursor = mDB.rawQuery(sql, null); 		
		return cursor;	
		
	}
	
	
	/**
	 * CH_DATE is written by ДобавитьЧек as "yyyy-MM-dd" text, so the text BETWEEN matches calendar
	 * order and includes both end days: 2024-03-01 to 2024-03-31 covers the whole month. Rows come
	 * sorted by date and then by time.
	 */
	public Cursor getChecks(String addFilds, Date dateFrom, Date dateTo){

		//!@ Отображение списка чеков текущего ФН за период
		String sql = "SELECT " + addFilds +
				" FROM " + TABLE_CHECKS +
				" WHERE " + 
				  CH_FN_NUM+ " = '"+AppState.kkt.fnNum+"' AND "+
				  CH_DATE         + " BETWEEN '"+ 
						new SimpleDateFormat("yyyy-MM-dd").format(dateFrom) + "' AND '"+
						new SimpleDateFormat("yyyy-MM-dd").format(dateTo)+"'"+
				" ORDER BY "+CH_DATE+", "+CH_TIME; 
		
		Cursor cursor = mDB.rawQuery(sql, null); 		
		return cursor;	
		
	}
	

	/**
	 * Returns every sale line of the check whose CHECKS._id is sale_ch_id, in table order.
	 */
	public Cursor  getSales(int sale_ch_id){
		String sql = "SELECT * FROM " + TABLE_SALES +
		" WHERE " + TABLE_SALES + "."+ SALE_CH_ID + " = " + sale_ch_id;
		Cursor cursor = mDB.rawQuery(sql, null);
		return cursor;
		}
	
		/**
		 * Returns all agents; getAgent(int) narrows the result to one _id and is the form
		 * ПолучитьАгентJSON and ДобавитьЧек use.
		 */
		public Cursor  getAgent(){
			String sql = "SELECT * FROM " + TABLE_AGENTS;
			Cursor cursor = mDB.rawQuery(sql, null);
			return cursor;
			}
		
		public Cursor  getAgent(int id){
			String sql = "SELECT * FROM " + TABLE_AGENTS +
					" WHERE " + TABLE_AGENTS + "."+ AGENT_ID + " = " + String.valueOf(id);
			Cursor cursor = mDB.rawQuery(sql, null);
			return cursor;
		}
		
		/**
		 * Returns all agent operations; the int overload returns at most one row by _id.
		 */
		public Cursor  getAgentOperation(){
			String sql = "SELECT * FROM " + TABLE_AGENTS_OPERS;
			Cursor cursor = mDB.rawQuery(sql, null);
			return cursor;
		}
		
		public Cursor  getAgentOperation(int id){
			String sql = "SELECT * FROM " + TABLE_AGENTS_OPERS +
					" WHERE " + TABLE_AGENTS_OPERS + "."+ PAO_ID + " = " + String.valueOf(id);
			Cursor cursor = mDB.rawQuery(sql, null);
			return cursor;
		}
		
		/**
		 * Reads PAO_OPER_NAME of one operation and closes its own cursor; the result is null when
		 * no row has that _id.
		 */
		public String getAgentOperationName(int id){
			String sql = "SELECT * FROM " + TABLE_AGENTS_OPERS +
					" WHERE " + TABLE_AGENTS_OPERS + "."+ PAO_ID + " = " + String.valueOf(id);
			Cursor cursor = mDB.rawQuery(sql, null);
			String res=null;
			if(cursor.moveToFirst()) 
				res=cursor.getString(cursor.getColumnIndex(PAO_OPER_NAME));
			
			cursor.close();
			return res;
		}
		
		//!@ пивные краны
		public Cursor  getBeerTap(boolean all){
			String sql;
			// With all set, every tap is returned sorted by name. Otherwise a tap is kept only if
			// its product row exists and meets the fixed PROD_TYPE, PROD_PRODUCT_TYPE_CODE and
			// PROD_MARKED_TYPE values; because the WHERE tests PRODUCT columns, a tap without a
			// matching product drops out despite the LEFT JOIN. Of the mark test, only the != ''
			// part can be true, so a kept tap has a mark that is neither NULL nor empty.
			if(all)
				sql="SELECT * FROM " + TABLE_BEER_TAP + " order by "+BEER_TAP_NAME;
			else 
				sql="SELECT "+TABLE_BEER_TAP+".* FROM " + TABLE_BEER_TAP+" LEFT JOIN PRODUCT on "+
					TABLE_BEER_TAP+"."+BEER_TAP_PRODUCT+"="+TABLE_PRODUCT+"."+PROD_ID+
					" WHERE "+TABLE_BEER_TAP+"."+BEER_TAP_PRODUCT+" > 0 AND "
					+TABLE_PRODUCT+"."+PROD_TYPE+"=1"+" AND "
					+"("+TABLE_PRODUCT+"."+PROD_PRODUCT_TYPE_CODE+"=31 OR "
					+TABLE_PRODUCT+"."+PROD_PRODUCT_TYPE_CODE+"=33)"+" AND "
					+TABLE_PRODUCT+"."+PROD_MARKED_TYPE+"=12"+" AND "
					+"("+ TABLE_BEER_TAP+"."+BEER_TAP_MARK+" != null "+" OR "
					+ TABLE_BEER_TAP+"."+BEER_TAP_MARK+" !='') ORDER BY "+BEER_TAP_NAME;
				
			// Only BEER_TAP.* columns are selected in the filtered branch, so both branches give
			// the same cursor layout.
			Cursor cursor = mDB.rawQuery(sql, null);
			return cursor;
		}
		
		/**
		 * Returns at most one tap row by _id; the caller closes the cursor.
		 */
		public Cursor  getBeerTap(int id){
			String sql = "SELECT * FROM " + TABLE_BEER_TAP +
					" WHERE " + TABLE_BEER_TAP + "."+ BEER_TAP_ID + " = " + String.valueOf(id);
			Cursor cursor = mDB.rawQuery(sql, null);
			return cursor;
		}
		
		/**
		 * Saves a tap: id 0 inserts a new row, any other id updates that row. An update of an
		 * unknown id changes nothing, and the result is always code 0.
		 */
		public ErrMessage setBeeTap(int beeTapId, String name, int productId, String mark){
			
			ContentValues cv = new ContentValues();
			cv.put(BEER_TAP_NAME, name);
			cv.put(BEER_TAP_PRODUCT, productId);
			cv.put(BEER_TAP_MARK, mark);
			
			// The single insert or update runs inside its own transaction and is committed by
			// setTransactionSuccessful before endTransaction.
			mDB.beginTransaction();
			if(beeTapId == 0){
				mDB.insert(TABLE_BEER_TAP, null, cv);
			}else{
				mDB.update(TABLE_BEER_TAP, cv, BEER_TAP_ID + " = ?", new String[] { String.valueOf(beeTapId)} );
			}
			
			mDB.setTransactionSuccessful();
			mDB.endTransaction();
			return new ErrMessage(0, "Выполнено успешно");
		}
				
		/**
		 * Deletes one tap after checking that it exists. Code 3 means no row has that id; that
		 * path ends the transaction without marking it successful, so nothing is committed.
		 */
		public ErrMessage deleteBeeTap(int id){
			String sql;
			Cursor cursor;
			ErrMessage er=null;
			mDB.beginTransaction();
			sql = "SELECT * FROM " + TABLE_BEER_TAP +
					" WHERE " + TABLE_BEER_TAP + "."+ BEER_TAP_ID + " = " + String.valueOf(id);
			
				cursor = mDB.rawQuery(sql, null); 
				// The cursor only proves the row exists; it is closed at once on both paths.
				if (cursor.moveToFirst()) {
					cursor.close();
					}
					else
					{//!@ если не удалось спозиционироваться на записи в справочнике пивных кранов
						cursor.close();
						mDB.endTransaction();
							return new ErrMessage(3,"Не удалось спозиционироваться на записи в таблице "+TABLE_BEER_TAP+
									" c id = "+String.valueOf(id));
					}
					
					//!@ Удаление записи
					mDB.delete(TABLE_BEER_TAP, BEER_TAP_ID+" = "+id, null);
					
					// Reached only when the row was found; the delete is committed here and code 0
					// is returned.
					mDB.setTransactionSuccessful();
					mDB.endTransaction();
					
					er=new ErrMessage(0, "Успешно выполнено");
					
				return er;
		}
	
	/**
	 * cashiersFilter must not be null. An empty string lists all cashiers sorted by name; any
	 * other text becomes a LIKE pattern passed as a bound argument.
	 */
	public Cursor  getCashiers(String cashiersFilter){

		String sql;
		String[] args = null;
		
		if(cashiersFilter.equals(""))
			sql=		"SELECT * FROM CASHIERS order by CASHIER_NAME";
		else
		{
			// Each space-separated word is trimmed and joined with % wildcards, so "ann smi"
			// becomes "%ann%smi%" and matches names holding those pieces in that order. The -1
			// limit keeps trailing empty words, so "ann " becomes "%ann%%", which matches the same
			// names.
			String[] cashiersFilters = cashiersFilter.split(" ", -1);
			cashiersFilter="%";
			for(int i=0; i<cashiersFilters.length;i++)
			{
				cashiersFilter=cashiersFilter+cashiersFilters[i].trim()+"%";
			}
			// SQLite LIKE ignores case for ASCII letters only, so Cyrillic names match with the
			// exact case that was typed.
			sql="select * from CASHIERS where CASHIER_NAME like ?";
			sql=sql+" order by CASHIER_NAME";
			args=new String[] { cashiersFilter };
		}
		
		Cursor cursor = mDB.rawQuery(sql, args);
		return cursor;
		}
	
	
	/**
	 * Returns at most one cashier row by _id; the caller closes the cursor.
	 */
	public Cursor  getCashier(int id){
		String sql = "SELECT * FROM " + TABLE_CASHIERS +
				" WHERE " + TABLE_CASHIERS + "."+ CASHIER_ID + " = " + String.valueOf(id);

		Cursor cursor = mDB.rawQuery(sql, null);
		return cursor;
		}

	
	/**
	 * buyerFilter must not be null. An empty filter lists all buyers sorted by name; otherwise the
	 * same word-to-wildcard pattern as getCashiers is built, for example "912 345" becomes
	 * "%912%345%".
	 */
	public Cursor  getBuyers(String buyerFilter){

		String sql;
		String[] args = null;
		
		if(buyerFilter.equals("")) {
			sql = "SELECT * FROM BUYERS order by BUYER_NAME";
		}
		else
		{
			String[] buyerFilters = buyerFilter.split(" ", -1);
			String likeFilter="%";
			for(int i=0; i<buyerFilters.length;i++)
			{
				likeFilter=likeFilter+buyerFilters[i].trim()+"%";
			}
			//!@ если введен номер телефона, ищем и по телефону
			if(Pattern.compile("^[0-9]+$").matcher(buyerFilter.replaceAll("[()\\s-]+","")).matches()) {
				// Taken when the filter holds only digits once brackets, spaces and hyphens are
				// removed, for example "912 345". The same pattern is then tried on
				// BUYER_TELEPHONE and BUYER_NAME, and this query has no ORDER BY.
				sql="select * from BUYERS where BUYER_TELEPHONE like ? or BUYER_NAME like ?";
				args=new String[] { likeFilter, likeFilter };
			}
			else
			{
				// Taken when any letter or other symbol remains; only names are searched, sorted
				// by name.
				sql="select * from BUYERS where BUYER_NAME like ?";
				sql=sql+" order by BUYER_NAME";
				args=new String[] { likeFilter };
			}
		}
		
		Cursor cursor = mDB.rawQuery(sql, args);
		return cursor;
		}
	
	/**
	 * Returns at most one buyer row by _id; the caller closes the cursor.
	 */
	public Cursor  getBuyer(int id){
		String sql = "SELECT * FROM " + TABLE_BUYERS +
				" WHERE " + TABLE_BUYERS + "."+ BUYER_ID + " = " + String.valueOf(id);

		Cursor cursor = mDB.rawQuery(sql, null);
		return cursor;
	}
	
	/**
	 * Renames one agent operation by _id. An unknown id updates no row, and code 0 is returned
	 * whatever update reports.
	 */
	public ErrMessage ОбновитьАгентскуюОперациюВСправочнике (int id, 
																String payingOp)
	{
		ErrMessage er=null;
		ContentValues cv = new ContentValues();
		
		cv.put(PAO_OPER_NAME,payingOp);

		mDB.update(TABLE_AGENTS_OPERS, cv, PAO_ID + " = ?", new String[] { String.valueOf(id)} );
		er=new ErrMessage(0, " Нет ошибок");
		return er;
	} 
	
	/**
	 * Passes id 0, so SQLite assigns the new _id.
	 */
	public ErrMessage ДобавитьАгентскуюОперациюВСправочник (String payingOp)
	{
		return ДобавитьАгентскуюОперациюВСправочник(0,payingOp);
	}
	
	/**
	 * A positive id is written into _id explicitly, which lets a caller keep a known key; 0 or
	 * less leaves it to autoincrement. The result is code 0 whatever insert returns.
	 */
	public ErrMessage ДобавитьАгентскуюОперациюВСправочник (int id, String payingOp)
	{
		ErrMessage er=null;
		
		ContentValues cv = new ContentValues();
		if(id > 0)
			cv.put(PAO_ID, id);
		cv.put(PAO_OPER_NAME,payingOp);
		mDB.insert(TABLE_AGENTS_OPERS, null, cv);
		er=new ErrMessage(0, " Нет ошибок");
		
		return er;
	}
	
	/**
	 * Deletes an agent operation only when it exists (else code 3), when no item in the receipt
	 * buffer AppState.Товары has a positive Агент_id (else code 4), and when no product row has
	 * this id in PROD_AGENTS_OP (else code 5). No transaction is used here.
	 */
	public ErrMessage УдалитьАгентскуюОперациюВСправочнике (int id)
	{
		String sql;
		Cursor cursor;
		ErrMessage er=null;
		
		sql = "SELECT * FROM " + TABLE_AGENTS_OPERS +
				" WHERE " + TABLE_AGENTS_OPERS + "."+ PAO_ID + " = " + String.valueOf(id);
		
			cursor = mDB.rawQuery(sql, null); 
			if (cursor.moveToFirst()) {
				}
				else
				{
					cursor.close();
					return new ErrMessage(3,"Не удалось спозиционироваться на записи в таблице "+TABLE_AGENTS_OPERS+
							" c id = "+String.valueOf(id));
				}
				// Closes the cursor on the path where the row was found; the not-found branch
				// closed it before returning.
				cursor.close();
				//!@ проверяем, есть ли ссылки в товарах....
				
				for(int i=0;i<AppState.Товары.size();i++)
				{
					// Any buffered item with a positive Агент_id blocks the delete, whatever agent
					// or operation it points to.
					if(AppState.Товары.get(i).Агент_id > 0 )
						return new ErrMessage(4,"На данную запись есть ссылки в Товарах, находящихся в чековом буфере");
				}				
				
				//!@ проверяем, есть ли ссылки в элементах справочника товаров....
				sql = "SELECT * FROM " + TABLE_PRODUCT +
						" WHERE " + TABLE_PRODUCT + "." + PROD_AGENTS_OP + " = " + String.valueOf(id)+" LIMIT 1";
					
					// LIMIT 1 is enough, since the test only asks whether at least one product
					// still refers to the operation.
					cursor = mDB.rawQuery(sql, null);
				
				if(cursor.moveToFirst()){
					cursor.close();
					return new ErrMessage(5,"На данную запись есть ссылки в элементах справочника Товаров");
				}
				cursor.close();
				
				//!@ Удаление записи
				mDB.delete(TABLE_AGENTS_OPERS,  "_id"+" = "+id, null);
				
				er=new ErrMessage(0, "Успешно выполнено");
		return er;
	} 	


	/**
	 * Passes agent id 0, so the full overload lets SQLite pick the new _id.
	 */
	public ErrMessage ДобавитьАгентаВСправочник (String agentName, int agentCode, String payingPhone,
			  String transfName, String transfINN, String transfAddress,
			  String transfPhone,String operatorPhone,String supplierPhone,
			  String supplierINN,String supplierName)
	{
		return ДобавитьАгентаВСправочник(0,
				agentName,agentCode,payingPhone,
				transfName,transfINN,transfAddress,
				transfPhone,operatorPhone,supplierPhone,
				supplierINN,supplierName
				);
	}

	/**
	 * Inserts one agent row; a positive idAgentTmp is written into _id, otherwise autoincrement
	 * assigns it. agentCode is stored as an integer and becomes the "code" key in
	 * ПолучитьАгентJSON.
	 */
	public ErrMessage ДобавитьАгентаВСправочник (int idAgentTmp, String agentName, int agentCode, String payingPhone,
												  String transfName, String transfINN, String transfAddress,
												  String transfPhone,String operatorPhone,String supplierPhone,
												  String supplierINN,String supplierName)
	{
		ErrMessage er=null;
		
		ContentValues cv = new ContentValues();
		// Only a positive id is put, because a put of 0 would insert a row with _id 0 instead of
		// letting SQLite assign one.
		if(idAgentTmp > 0)
			cv.put(AGENT_ID, idAgentTmp);
		cv.put(AGENT_NAME,agentName);
		cv.put(AGENT_CODE,agentCode);
		cv.put(AGENT_PAYING_PHONE, payingPhone);
		cv.put(AGENT_TRANSF_NAME,transfName);
		cv.put(AGENT_TRANSF_INN,transfINN);
		cv.put(AGENT_TRANSF_ADDRESS,transfAddress);
		cv.put(AGENT_TRANSF_PHONE,transfPhone);
		cv.put(AGENT_OPERATOR_PHONE,operatorPhone);
		cv.put(AGENT_SUPPLIER_PHONE,supplierPhone);
		cv.put(AGENT_SUPPLIER_INN,supplierINN);
		cv.put(AGENT_SUPPLIER_NAME,supplierName);
		mDB.insert(TABLE_AGENTS, null, cv);
		er=new ErrMessage(0, " Нет ошибок");

		return er;
	}
	
	
	/**
	 * Overwrites every agent column of the row with _id idAgentTmp in one committed transaction;
	 * an unknown id changes nothing, and the result is always code 0.
	 */
	public ErrMessage ОбновитьАгентаВСправочнике (int idAgentTmp, String agentName, int agentCode, String payingPhone,
			  String transfName, String transfINN, String transfAddress,
			  String transfPhone,String operatorPhone,String supplierPhone,
			  String supplierINN,String supplierName)
	{
		ErrMessage er=null;
		mDB.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put(AGENT_NAME,agentName);
		cv.put(AGENT_CODE,agentCode);
		cv.put(AGENT_PAYING_PHONE, payingPhone);
		cv.put(AGENT_TRANSF_NAME,transfName);
		cv.put(AGENT_TRANSF_INN,transfINN);
		cv.put(AGENT_TRANSF_ADDRESS,transfAddress);
		cv.put(AGENT_TRANSF_PHONE,transfPhone);
		cv.put(AGENT_OPERATOR_PHONE,operatorPhone);
		cv.put(AGENT_SUPPLIER_PHONE,supplierPhone);
		cv.put(AGENT_SUPPLIER_INN,supplierINN);
		cv.put(AGENT_SUPPLIER_NAME,supplierName);
		mDB.update(TABLE_AGENTS, cv, AGENT_ID + " = ?", new String[] { String.valueOf(idAgentTmp)} );
		
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		er=new ErrMessage(0, " Нет ошибок");
		return er;
	} 
	
	/**
	 * Same checks as УдалитьАгентскуюОперациюВСправочнике, with codes 3, 4 and 5, but the product
	 * test uses PROD_AGENT. All steps share one transaction, and each early return ends it without
	 * marking success, so nothing is committed.
	 */
	public ErrMessage УдалитьАгентаВСправочнике (int id)
	{
		//!@ нельзя удалить агента, если он где-либо используется
		String sql;
		Cursor cursor;
		ErrMessage er=null;
		mDB.beginTransaction();
		sql = "SELECT * FROM " + TABLE_AGENTS +
				" WHERE " + TABLE_AGENTS + "."+ AGENT_ID + " = " + String.valueOf(id);
		
			cursor = mDB.rawQuery(sql, null); 
			// The empty branch is the found case; execution continues past the else block.
			if (cursor.moveToFirst()) {
				}
				else
				{
					cursor.close();
					mDB.endTransaction();
					return new ErrMessage(3,"Не удалось спозиционироваться на записи в таблице "+TABLE_AGENTS+
							" c id = "+String.valueOf(id));
				}
				cursor.close();
				//!@ проверяем, есть ли ссылки в товарах....
				
				for(int i=0;i<AppState.Товары.size();i++)
				{
					// A positive Агент_id on any buffered item blocks the delete, whichever agent
					// it refers to.
					if(AppState.Товары.get(i).Агент_id > 0 )
					{
						mDB.endTransaction();
						return new ErrMessage(4,"На данную запись есть ссылки в Товарах, находящихся в чековом буфере");
					}
				}				
				
				//!@ проверяем, есть ли ссылки в элементах справочника товаров....
				sql = "SELECT * FROM " + TABLE_PRODUCT +
						" WHERE " + TABLE_PRODUCT + "." + PROD_AGENT + " = " + String.valueOf(id)+" LIMIT 1";
					
					cursor = mDB.rawQuery(sql, null);
				
				// A product still linked to this agent blocks the delete with code 5.
				if(cursor.moveToFirst()){
					cursor.close();
					mDB.endTransaction();
					return new ErrMessage(5,"На данную запись есть ссылки в элементах справочника Товаров");
				}
				cursor.close();
				
				//!@ Удаление записи
				mDB.delete(TABLE_AGENTS,  AGENT_ID+" = "+id, null);
				
				// Commit is reached only after all three checks have passed.
				mDB.setTransactionSuccessful();
				mDB.endTransaction();
				
				er=new ErrMessage(0, "Успешно выполнено");
		return er;
	} 
	
	/**
	 * Deletes the agent row with no reference checks and no transaction, returning nothing; id 0
	 * returns at once.
	 */
	public void УдалитьАгентаВСправочникеБезПроверки(int id){
		
		if( id == 0) return;
		
		mDB.delete(TABLE_AGENTS, "_id"+" = "+id, null);
	}
	
	/**
	 * Adds a cashier in its own transaction. CASHIER_PASWORD is not written, so new rows leave it
	 * NULL. An exception ends the transaction uncommitted and is returned as code 1 with its
	 * message.
	 */
	public ErrMessage ДобавитьКассираВСправочник (String cashierName, String cashierInn){
		
		ErrMessage er=null;
		
		try{
		// beginTransaction sits inside the try, so the catch block can always end the transaction
		// that was opened.
		mDB.beginTransaction();

		ContentValues cv = new ContentValues();

		cv.put(CASHIER_NAME,cashierName);
		cv.put(CASHIER_INN,cashierInn);

		mDB.insert(TABLE_CASHIERS, null, cv);
		
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		er=new ErrMessage(0, " Нет ошибок");
		
		}catch(Exception e){
			// endTransaction without setTransactionSuccessful rolls the insert back.
			mDB.endTransaction();
			er =new ErrMessage(1, e.getMessage().toString());
		}
		
		return er;
	}	
	
	/**
	 * Updates name and INN of one cashier by _id with the same transaction and error handling as
	 * the insert; an unknown id updates nothing and still gives code 0.
	 */
	public ErrMessage ОбновитьКассираВСправочнике (int id, String cashierName, String cashierInn){
		ErrMessage er=null;
		
		try{
		mDB.beginTransaction();
		ContentValues cv = new ContentValues();
		
		cv.put(CASHIER_NAME,cashierName);
		cv.put(CASHIER_INN,cashierInn);

		mDB.update(TABLE_CASHIERS, cv, CASHIER_ID + " = ?", new String[] { String.valueOf(id)} );
		
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		
		er=new ErrMessage(0, " Нет ошибок");
		}catch(Exception e)
		{
			mDB.endTransaction();
			er =new ErrMessage(1, e.getMessage().toString());
		}
		return er;
	} 
	
	/**
	 * Deletes one cashier by _id with no existence check; code 0 is returned even when no row
	 * matched.
	 */
	public ErrMessage УдалитьКассираВСправочнике (int id){
		
		ErrMessage er = null; 
		mDB.beginTransaction();
		mDB.delete(TABLE_CASHIERS,  CASHIER_ID+" = "+id, null);
		
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		
		er=new ErrMessage(0, "Успешно выполнено");
		
		return er;
	} 
	
	/**
	 * Inserts a buyer with the telephone normalised by Phone_Обработать, so "+7 (912) 345-67-89"
	 * is stored as "+79123456789". Errors roll back and come back as code 1.
	 */
	public ErrMessage ДобавитьПокупателяВСправочник (String buyerName, int buyerType,String buyerTelephone,
														String buyerEMail, String buyerINN){
		
		ErrMessage er=null;
		
		try{
			mDB.beginTransaction();

			ContentValues cv = new ContentValues();

			cv.put(BUYER_NAME,buyerName);
			cv.put(BUYER_TYPE,buyerType);
			// buyerTelephone must not be null, since Phone_Обработать calls replace on it.
			cv.put(BUYER_TELEPHONE,Phone_Обработать(buyerTelephone));
			cv.put(BUYER_EMAIL,buyerEMail);
			cv.put(BUYER_INN,buyerINN);

		mDB.insert(TABLE_BUYERS, null, cv);
		
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		er=new ErrMessage(0, " Нет ошибок");
		}catch(Exception e){
			mDB.endTransaction();
			er =new ErrMessage(1, e.getMessage().toString());
		}
		
		return er;
	}	

	/**
	 * Rewrites every buyer column of one _id, normalising the telephone as on insert; errors roll
	 * back and come back as code 1.
	 */
	public ErrMessage ОбновитьПокупателяВСправочнике (int id, String buyerName,int buyerType,
															String buyerTelephone, String buyerEMail, String buyerINN){
		ErrMessage er=null;
		
		try{
			mDB.beginTransaction();
			ContentValues cv = new ContentValues();
			
			cv.put(BUYER_NAME,buyerName);
			cv.put(BUYER_TYPE,buyerType);
			cv.put(BUYER_TELEPHONE,Phone_Обработать(buyerTelephone));
			cv.put(BUYER_EMAIL,buyerEMail);
			cv.put(BUYER_INN,buyerINN);

		mDB.update(TABLE_BUYERS, cv, BUYER_ID + " = ?", new String[] { String.valueOf(id)} );
		
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		
		er=new ErrMessage(0, " Нет ошибок");
		}catch(Exception e)
		{
			mDB.endTransaction();
			er =new ErrMessage(1, e.getMessage().toString());
		}
		return er;
	} 
	
	/**
	 * Removes brackets, spaces and hyphens but keeps every other character, so "8 (912) 345-67"
	 * becomes "891234567" and a leading "+" survives. phone must not be null.
	 */
	private String Phone_Обработать(String phone){//Phone цифры
		phone=phone.replace("(", "");
		phone=phone.replace(")", "");
		phone=phone.replace(" ", "");
		phone=phone.replace("-", "");
		return phone;
	}

	// построение JSON об агенте операционного поля
	public JSONObject ПолучитьАгентJSON(int idAgent, int idAgentOperation)
	{
		// Builds the agent JSON for a sale line. idAgent 0, or an id with no row, gives an empty
		// object, which ДобавитьЧек stores as "". Each text field is added only when it is not
		// empty, each phone is normalised and wrapped in a one-element JSON array, and "payingOp"
		// is added only when idAgentOperation is positive and that operation has a non-empty name.
		// A JSONException on one key is printed and the remaining keys are still tried.
		Cursor mCursor1;
		JSONObject jspAgent = new JSONObject();

		String[] payingPhone1=new String[1];
		
		//!@ работа с таблицей Agents
		
		if(idAgent == 0) return jspAgent;//!@ строка не добавляется...
		
		// getAgent(int) returns at most one row, so only the first row is read; this cursor is
		// closed once at the end on both paths.
		mCursor1 = getAgent(idAgent);
		if (mCursor1.moveToFirst()) {
			
			try {
				jspAgent.put("code", mCursor1.getInt(mCursor1.getColumnIndex(DB.AGENT_CODE)));//Код Агента
				
				// The operation lookup opens a second cursor, closed right after, so it never
				// shares state with mCursor1.
				if(idAgentOperation > 0){
					
					Cursor mCursorNXT = getAgentOperation(idAgentOperation);
					if (mCursorNXT.moveToFirst()) {
					
						if(!TextUtils.isEmpty(mCursorNXT.getString(mCursorNXT.getColumnIndex(DB.PAO_OPER_NAME))))
							jspAgent.put("payingOp",mCursorNXT.getString(mCursorNXT.getColumnIndex(DB.PAO_OPER_NAME)));
					}
					mCursorNXT.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Phone_Обработать dereferences its argument, so the phone columns read here must hold
			// text, not NULL.
			String payingPhoneTMPStr = Phone_Обработать(mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_PAYING_PHONE)));
			if (!payingPhoneTMPStr.equals("")){
	
				payingPhone1[0]=payingPhoneTMPStr;
				try {
					jspAgent.put("payingPhone",new JSONArray(payingPhone1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			String tmpStr3 = mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_TRANSF_NAME));
			if (!TextUtils.isEmpty(tmpStr3))
				try {
					jspAgent.put("transfName",tmpStr3);//Наименование (ФИО)
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			
			
			tmpStr3 = mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_TRANSF_INN));
			if (!TextUtils.isEmpty(tmpStr3))
				try {
					jspAgent.put("transfINN",tmpStr3);//ИНН
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			
				
			
			tmpStr3 = mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_TRANSF_ADDRESS));
			if (!TextUtils.isEmpty(tmpStr3))
				try {
					jspAgent.put("transfAddress",tmpStr3);//Адрес перевозчика
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			
			// The "transfPhone" key is filled from AGENT_TRANSF_PHONE, for example "+7 912 000"
			// becoming ["+7912000"].
			String[] operatorPhone_tmp = new String[1];
				operatorPhone_tmp[0] = Phone_Обработать(mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_TRANSF_PHONE)));//Телефон перевозчика
			if (!TextUtils.isEmpty(operatorPhone_tmp[0]))
				try {
					jspAgent.put("transfPhone",new JSONArray(operatorPhone_tmp));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		
			// AGENT_OPERATOR_PHONE goes to "operatorPhone" as a one-element array after the same
			// normalisation.
			String[] operatorPhone_var = new String[1];
			operatorPhone_var[0] = Phone_Обработать(mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_OPERATOR_PHONE)));//Телефон оператора-приема
			if (!TextUtils.isEmpty(operatorPhone_var[0]))
				try {
					jspAgent.put("operatorPhone",new JSONArray(operatorPhone_var));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			
			String[] supplierPhone_var = new String[1];
			supplierPhone_var[0] = Phone_Обработать(mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_SUPPLIER_PHONE)));//Телефон поставщика
			if (!TextUtils.isEmpty(supplierPhone_var[0]))
				try {
					jspAgent.put("supplierPhone",new JSONArray(supplierPhone_var));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			
		
			tmpStr3 = mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_SUPPLIER_INN));
			if (!TextUtils.isEmpty(tmpStr3))
				try {
					jspAgent.put("supplierINN",tmpStr3);//ИНН поставщика
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		
			tmpStr3 = mCursor1.getString(mCursor1.getColumnIndex(DB.AGENT_SUPPLIER_NAME));
			if (!TextUtils.isEmpty(tmpStr3))

				try {
					jspAgent.put("supplierName",tmpStr3);//Наименование поставщика
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		}
		// Closed here so that both the found and the not-found paths release the agent cursor.
		mCursor1.close();
		return jspAgent;
	}	

	
		/**
		 * Saves one fiscalised check from its JSON and the current AppState: first it inserts or
		 * refreshes the KKT row for the fnNum/kktNum pair, then it inserts the CHECKS row, then
		 * one SALES row for each item in AppState.Товары. Everything runs in one transaction that
		 * is marked successful only at the very end, so any early return rolls back the KKT change
		 * as well.
		 */
		public void ДобавитьЧек(String strJSON) {
			
			// The finally block always calls endTransaction, both on early returns and on
			// exceptions.
			mDB.beginTransaction();
			try {
			String sql1 = "";
			String[] kktArgs = null;
			Cursor mCursor;
			JSONObject jsonCheck = null;
			try {
				// A string that is not valid JSON throws here, the exception is printed, and
				// kktArgs stays null.
				jsonCheck = new JSONObject(strJSON);
				
				// If parsing fails or either number is missing, kktArgs stays null and nothing
				// is saved.
				kktArgs = new String[] { jsonCheck.getString("fnNum"), jsonCheck.getString("kktNum") };
				// The pair is bound through ? arguments, so numbers with any characters are
				// compared as given.
				sql1 = "SELECT * FROM " + TABLE_KKT + " WHERE "
						+ TABLE_KKT + "." + KKT_FN_NUM + "=?" +" AND "
						+ TABLE_KKT + "." + KKT_KKT_NUM + "=?";

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Returning inside the try still runs the finally, which ends the transaction
			// uncommitted.
			if (kktArgs == null) return;
			mCursor = mDB.rawQuery(sql1, kktArgs);
			
			// No stored row for this pair: a new KKT row is inserted from the check.
			if (!mCursor.moveToFirst()) 
			{

				ContentValues cvKKT = new ContentValues();
				try {
					// model, kktNum and fnNum are read with getString, which throws if one is
					// missing; the catch below prints it and the insert still runs with the values
					// put so far.
					cvKKT.put(KKT_MODEL, jsonCheck.getString("model"));//Модель ККМ
					cvKKT.put(KKT_KKT_NUM, jsonCheck.getString("kktNum"));//Номер ККМ
					cvKKT.put(KKT_FN_NUM, jsonCheck.getString("fnNum"));//Номер ФН
					
					if(jsonCheck.has("ffdFnVer"))
						cvKKT.put(KKT_FFD_FN_VER, jsonCheck.getString("ffdFnVer"));//ФФД ФН
					if(jsonCheck.has("ffdKktVer"))
						cvKKT.put(KKT_FFD_KKT_VER, jsonCheck.getString("ffdKktVer"));//ФФД ККТ
					if(jsonCheck.has("ffdTotalVer"))
						cvKKT.put(KKT_FFD_TOTAL_VER, jsonCheck.getString("ffdTotalVer"));//ФФД общая
					if(jsonCheck.has("mac"))
						cvKKT.put(KKT_MAC, jsonCheck.getString("mac"));//MAC адрес WiFi
					// Without "programVer", KKT_PROGRAM_VER is filled from
					// AppState.kkt.ВерсияПротокола instead of being left empty.
					if(jsonCheck.has("programVer"))
						cvKKT.put(KKT_PROGRAM_VER, jsonCheck.getString("programVer"));//Версия конфигурации
					else
						cvKKT.put(KKT_PROGRAM_VER, AppState.kkt.ВерсияПротокола);//Версия по умолчанию
					if(jsonCheck.has("programDate"))
						cvKKT.put(KKT_PROGRAM_DATE, jsonCheck.getString("programDate"));//Дата-время конфигурации
					if(jsonCheck.has("protocolVer"))
						cvKKT.put(KKT_PROTOCOL_VER, jsonCheck.getString("protocolVer"));//Версия протокола
					if(jsonCheck.has("crc"))
						cvKKT.put(KKT_CRC, jsonCheck.getString("crc"));//ContRCalc

				} catch (JSONException e) {
					e.printStackTrace();
				}
				mDB.insert(TABLE_KKT, null, cvKKT);
			}else{
				// Every stored row matching the pair is checked and updated on its own, using the
				// _id read from the cursor.
				do{
					boolean needUpdate_flag=false;
					ContentValues cvKKT = new ContentValues();
					try {
						
						//!@ сравниваем значения из чека с записанными в базе
						if(jsonCheck.has("model"))
						{
							// Each present key is compared with the stored column: a NULL column
							// counts as different only when the incoming value is non-empty. So
							// stored NULL with incoming "" leaves the flag clear, while stored "A"
							// with incoming "B" sets it.
							if(mCursor.getString(mCursor.getColumnIndex(KKT_MODEL)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_MODEL)).equals(jsonCheck.getString("model")))
									:!(jsonCheck.getString("model").equals("")))
								needUpdate_flag=true;
						}
						
						if(jsonCheck.has("ffdFnVer"))
						{
							if(mCursor.getString(mCursor.getColumnIndex(KKT_FFD_FN_VER)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_FFD_FN_VER)).equals(jsonCheck.getString("ffdFnVer")))
									:!(jsonCheck.getString("ffdFnVer").equals("")))
								needUpdate_flag=true;
						}
						
						if(jsonCheck.has("ffdKktVer"))
						{
							if(mCursor.getString(mCursor.getColumnIndex(KKT_FFD_KKT_VER)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_FFD_KKT_VER)).equals(jsonCheck.getString("ffdKktVer")))
									:!(jsonCheck.getString("ffdKktVer").equals("")))
								needUpdate_flag=true;
						}
						
						if(jsonCheck.has("ffdTotalVer"))
						{
							if(mCursor.getString(mCursor.getColumnIndex(KKT_FFD_TOTAL_VER)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_FFD_TOTAL_VER)).equals(jsonCheck.getString("ffdTotalVer")))
									:!(jsonCheck.getString("ffdTotalVer").equals("")))
								needUpdate_flag=true;
						}

						if(jsonCheck.has("mac"))
						{
							if(mCursor.getString(mCursor.getColumnIndex(KKT_MAC)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_MAC)).equals(jsonCheck.getString("mac")))
									:!(jsonCheck.getString("mac").equals("")))
								needUpdate_flag=true;
						}
						
						if(jsonCheck.has("programVer"))
						{
							if(mCursor.getString(mCursor.getColumnIndex(KKT_PROGRAM_VER)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_PROGRAM_VER)).equals(jsonCheck.getString("programVer")))
									:!(jsonCheck.getString("programVer").equals("")))
								needUpdate_flag=true;
						}
						
						if(jsonCheck.has("programDate"))
						{
							if(mCursor.getString(mCursor.getColumnIndex(KKT_PROGRAM_DATE)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_PROGRAM_DATE)).equals(jsonCheck.getString("programDate")))
									:!(jsonCheck.getString("programDate").equals("")))
								needUpdate_flag=true;
						}
						
						if(jsonCheck.has("protocolVer"))
						{
							// When the check has no "protocolVer", the stored value is compared
							// with AppState.kkt.ВерсияПротокола, the same default the update below
							// writes.
							if(mCursor.getString(mCursor.getColumnIndex(KKT_PROTOCOL_VER)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_PROTOCOL_VER)).equals(jsonCheck.getString("protocolVer")))
									:!(jsonCheck.getString("protocolVer").equals("")))
								needUpdate_flag=true;
						}
						else if(mCursor.getString(mCursor.getColumnIndex(KKT_PROTOCOL_VER)) != null  ?
									!(mCursor.getString(mCursor.getColumnIndex(KKT_PROTOCOL_VER)).equals(AppState.kkt.ВерсияПротокола))
									:!(AppState.kkt.ВерсияПротокола.equals("")))
						{
							//!@ версия протокола по умолчанию
							needUpdate_flag=true;
						}

						
						if(jsonCheck.has("crc"))
						{
							if(
									mCursor.getString(mCursor.getColumnIndex(KKT_CRC)) != null  ?
											!(mCursor.getString(mCursor.getColumnIndex(KKT_CRC)).equals(jsonCheck.getString("crc")))
											:!(jsonCheck.getString("crc").equals(""))
							)
								needUpdate_flag=true;
						}
						
						
						
						// Only keys present in this check are written, so stored values for absent
						// keys stay as they were, except KKT_PROTOCOL_VER, which falls back to the
						// AppState default.
						if(needUpdate_flag){
							//!@ переписываем только значения, пришедшие в текущем чеке
							if(jsonCheck.has("model"))
								cvKKT.put(KKT_MODEL, jsonCheck.getString("model"));//Модель ККМ
							if(jsonCheck.has("ffdFnVer"))
								cvKKT.put(KKT_FFD_FN_VER, jsonCheck.getString("ffdFnVer"));//ФФД ФН
							if(jsonCheck.has("ffdKktVer"))
								cvKKT.put(KKT_FFD_KKT_VER, jsonCheck.getString("ffdKktVer"));//ФФД ККТ
							if(jsonCheck.has("ffdTotalVer"))
								cvKKT.put(KKT_FFD_TOTAL_VER, jsonCheck.getString("ffdTotalVer"));//ФФД общая
							if(jsonCheck.has("mac"))
								cvKKT.put(KKT_MAC, jsonCheck.getString("mac"));//MAC адрес WiFi
							if(jsonCheck.has("programVer"))
								cvKKT.put(KKT_PROGRAM_VER, jsonCheck.getString("programVer"));//Версия конфигурации
							if(jsonCheck.has("programDate"))
								cvKKT.put(KKT_PROGRAM_DATE, jsonCheck.getString("programDate"));//Дата-время конфигурации
							if(jsonCheck.has("protocolVer"))
								cvKKT.put(KKT_PROTOCOL_VER, jsonCheck.getString("protocolVer"));
							else
								cvKKT.put(KKT_PROTOCOL_VER, AppState.kkt.ВерсияПротокола);//Версия протокола
							if(jsonCheck.has("crc"))
								cvKKT.put(KKT_CRC, jsonCheck.getString("crc"));//ContRCalc
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The row is updated only when at least one compared value differs, which
					// avoids a write for every check.
					if(needUpdate_flag)
						mDB.update(TABLE_KKT, cvKKT, KKT_ID+"=?", new String[] { String.valueOf(mCursor.getInt(mCursor.getColumnIndex(KKT_ID)))  }  ); 
				
				}while(mCursor.moveToNext());
			}
			
			// The KKT cursor is closed before the CHECKS insert, so it is released on both
			// branches.
			mCursor.close();
			
			// cv collects the CHECKS row; every put inside the try below can be skipped by a
			// JSONException, yet the insert at the end still runs with what was gathered.
			ContentValues cv = new ContentValues();
			// Both correction columns are NOT NULL in onCreate, so 0 is set first and replaced
			// only when the check is a correction.
			cv.put(CH_IS_CORRECTION, 0);
			cv.put(CH_CORRECTION_TYPE, 0);
			try {
				if(jsonCheck.has("checkNum"))
				cv.put(CH_NCHECK, jsonCheck.getInt("checkNum"));
				if(jsonCheck.has("shiftNum"))
				cv.put(CH_NKL, jsonCheck.getInt("shiftNum"));
				
				// CH_DATE and CH_TIME come from the device clock at save time, not from the fiscal
				// "dateTime"; the "yyyy-MM-dd" pattern must stay in step with the range query in
				// getChecks.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");					
				cv.put(CH_DATE, format.format(new Date()));
				
				// Time is stored as "HH:mm:ss", so within one day getChecks can sort it as text.
				String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
				cv.put(CH_TIME, time);	
				
				// getDouble throws when "СуммаЧека" is missing, which skips every put after this
				// line.
				cv.put(CH_SUM, jsonCheck.getDouble("СуммаЧека"));
				cv.put(CH_CLOSED, 1);
				cv.put(CH_TYPE, AppState.ТипЧека_Код);
				
				// CH_OF_SALE is derived from AppState.ТипЧека_Код: 0 and 3 store 1, 1 and 2 store
				// 0, and any other code leaves the column NULL. CH_TYPE keeps the raw code.
				switch(AppState.ТипЧека_Код)
				{
					case 0:
						cv.put(CH_OF_SALE, 1);
						break;
					case 1:
						cv.put(CH_OF_SALE, 0);
						break;
					case 2:
						cv.put(CH_OF_SALE, 0);
						break;
					case 3:
						cv.put(CH_OF_SALE, 1);
						break;
					default:
						break;
				}	
				
				// Missing fiscal fields get fixed defaults ("" for text, 0 for numbers), so these
				// columns are never left NULL.
				if(jsonCheck.has("fnNum"))
					cv.put(CH_FN_NUM, jsonCheck.getString("fnNum"));
				else 
					cv.put(CH_FN_NUM, "");
				
				if(jsonCheck.has("fiscalDocNum"))
					cv.put(CH_FD_NUM, jsonCheck.getInt("fiscalDocNum"));
				else 
					cv.put(CH_FD_NUM, 0);
				
				if(jsonCheck.has("fiscalSign"))
					cv.put(CH_FD_SIGN, jsonCheck.getLong("fiscalSign"));
				else
					cv.put(CH_FD_SIGN, 0);
				
				if(jsonCheck.has("dateTime"))
					cv.put(CH_FISCAL_DATETIME, jsonCheck.getString("dateTime"));
				else 
					cv.put(CH_FISCAL_DATETIME, "");
					

				// The initial value is always replaced by the classification below.
				String payment = CH_PAYMENT_Нал;
				
				double СуммаНал = 0; 
				double СуммаБезнал = 0;
				double СуммаАванс = 0;
				double СуммаКредит = 0;
				double СуммаВстречПредоставлением = 0;
				// All five amount keys are required; a missing one throws and skips the rest of
				// this block, including CH_PAYMENT.
				СуммаНал = jsonCheck.getDouble("наличные");
				СуммаБезнал = jsonCheck.getDouble("безналичные");
				СуммаАванс = jsonCheck.getDouble("аванс");
				СуммаКредит = jsonCheck.getDouble("кредит");
				СуммаВстречПредоставлением = jsonCheck.getDouble("встреч_предоплатой");
				cv.put(CH_PAY_CASH, СуммаНал);
				cv.put(CH_PAY_ECASH, СуммаБезнал);
				cv.put(CH_PAY_PREPAYMENT, СуммаАванс);
				cv.put(CH_PAY_CREDIT, СуммаКредит);
				cv.put(CH_PAY_CONSIDERATION, СуммаВстречПредоставлением);
				
				// Cash alone gives Нал, cashless alone gives Безнал, and anything else gives Смеш.
				// For example cash 100 with the rest 0 gives Нал, cash 50 with cashless 50 gives
				// Смеш, and all five at 0 also gives Смеш, since both first tests need one
				// non-zero amount.
				if ((СуммаНал != 0) && (СуммаБезнал == 0)  && (СуммаАванс == 0)  && (СуммаКредит == 0) && (СуммаВстречПредоставлением == 0))
					payment = CH_PAYMENT_Нал;
				else if ((СуммаНал == 0) && (СуммаБезнал != 0)  && (СуммаАванс == 0)  && (СуммаКредит == 0) && (СуммаВстречПредоставлением == 0))
					payment = CH_PAYMENT_Безнал;
				else
					payment = CH_PAYMENT_Смеш;
				cv.put(CH_PAYMENT, payment);

				
				// These four keys are also read with throwing getters, so all of them are expected
				// in every check.
				cv.put(CH_ADDITIONALPROPS, jsonCheck.getString("ДопРеквизитЧека"));

				cv.put(CH_SNO_ID, jsonCheck.getInt("СНО"));
				
				cv.put(CH_BUYER_NAME, jsonCheck.getString("Покупатель_Наименование"));
				cv.put(CH_BUYER_INN, jsonCheck.getString("Покупатель_ИНН"));


				// Without "чекКоррекции" the defaults of 0 from the start of the block stay. With
				// 1 the optional type, order date and order number are stored. Any other value
				// sets the type back to 0.
				if(jsonCheck.has("чекКоррекции"))
				{
					cv.put(CH_IS_CORRECTION, jsonCheck.getInt("чекКоррекции"));
					if(jsonCheck.getInt("чекКоррекции") == 1 ) {
						if(jsonCheck.has("типОперацииКоррекцииЧека"))
							cv.put(CH_CORRECTION_TYPE, jsonCheck.getInt("типОперацииКоррекцииЧека"));
						if(jsonCheck.has("датаПредписания")) 
							cv.put(CH_CORRECTION_DOC_DATE, jsonCheck.getString("датаПредписания"));
						if(jsonCheck.has("номерПредписания"))
							cv.put(CH_CORRECTION_DOC_NUM, jsonCheck.getString("номерПредписания"));
					}else 
						cv.put(CH_CORRECTION_TYPE, 0);
						
				}
				
				
				String strJSONBuyer = "";

				// One contact is stored: the normalised telephone when AppState has one, else the
				// e-mail, else "". For example phone "8 (912) 11" and any e-mail give "891211".
				if(!((AppState.Покупатель_ЭлПочта.equals("")) && (AppState.Покупатель_Телефон.equals(""))))
				{
					if(!AppState.Покупатель_Телефон.equals(""))
					{
						strJSONBuyer = Phone_Обработать(AppState.Покупатель_Телефон);//Телефон покупателя
					}
			        else if(!AppState.Покупатель_ЭлПочта.equals(""))
			        {
			        		strJSONBuyer = AppState.Покупатель_ЭлПочта;//e-mail покупателя						        
			        }
				}
				cv.put(CH_BUYER_CONTACT, strJSONBuyer);//Контакты покупателя
				
				

			} catch (JSONException e) {
				e.printStackTrace();
			}				
		    			
			// insert returns -1 on failure; returning here rolls back the whole transaction
			// through finally.
			if (mDB.insert(TABLE_CHECKS, null, cv) == -1) return;
			
			// Reads back the highest _id; within this transaction that is the CHECKS row just
			// inserted, and it becomes SALE_CH_ID of every line below.
			Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_CHECKS + " ORDER BY " + CH_ID + " DESC LIMIT 1", null);
			int sale_id = 0;
			if (cursor.moveToFirst()) sale_id = cursor.getInt(cursor.getColumnIndex(CH_ID) );
			cursor.close();
			
			cv.clear();
			
			// One SALES row per item currently in the receipt buffer, in buffer order.
			for(int i=0; i< AppState.Товары.size();i++) {
				ReceiptItem товар = AppState.Товары.get(i);
				
				cv.put(SALE_CH_ID, sale_id);
				// NPP is one-based: the third buffer item gets 3.
				cv.put(SALE_NPP, i+1);
				cv.put(SALE_PROD_CODE, товар.Код);
				cv.put(SALE_PROD_NAME, товар.НаименованиеТовара);
				cv.put(SALE_PRICE, товар.Цена);
				cv.put(SALE_QTY, товар.Количество);
				cv.put(SALE_SUM, товар.Сумма);
				cv.put(SALE_TAX_TYPE, товар.КодНДС);
				cv.put(SALE_TAX_SUM, товар.СуммаНалога);
				cv.put(SALE_PAYMENT_FORM_CODE, товар.СпособРасчета);
				cv.put(SALE_PRODUCT_TYPE_CODE, товар.ПредметРасчета);
				cv.put(SALE_PROD_TYPE, товар.ТипТовара);
				cv.put(SALE_PROD_UNIT, товар.ЕдИзмерения);
				cv.put(SALE_DISCOUNT_PROC, товар.Скидка_Процент);
				cv.put(SALE_DISCOUNT_SUM, товар.Скидка_Сумма);
				// The flag is inverted: an item whose discount is not in percent stores 1, and a
				// percent discount stores 0.
				cv.put(SALE_DISCOUNT_PROC_SUM, (!товар.СкидкаВ_процентах ? 1 : 0));
				cv.put(SALE_EXCISE, товар.Акциз);
				cv.put(SALE_SHTRIH_KOD, товар.EAN);				
				cv.put(SALE_MARKING_DATA, товар.ДанныеМаркировки);
				JSONObject agentJSON =  new JSONObject();
				// The agent cursor only confirms that the agent still exists; ПолучитьАгентJSON
				// runs its own query.
				if(товар.Агент_id > 0){
					Cursor mCursor1 = getAgent(товар.Агент_id);
					if (mCursor1.moveToFirst()) {
						agentJSON =  ПолучитьАгентJSON(товар.Агент_id, товар.АгентскаяОперация_id );
					}
					mCursor1.close();
				}
				// An empty JSON object is stored as "" so that lines without an agent carry no
				// "{}".
				cv.put(SALE_AGENT, (agentJSON.length()>0 ? agentJSON.toString(): "") );
				
				mDB.insert(TABLE_SALES, null, cv);
				// Clearing cv after each insert stops values of one item leaking into the next
				// row.
				cv.clear();
				
			}
			
			// Reached only when the check row was inserted; this commits the KKT change, the check
			// and all its lines together.
			mDB.setTransactionSuccessful();
			} finally {
			// Runs on every exit path; without the commit above, all writes of this call are
			// discarded.
			mDB.endTransaction();
			}
		}
		
		/**
		 * productNameFilter must not be null. A non-empty filter searches the whole catalogue and
		 * ignores the folder; an empty one lists the given folder.
		 */
		public Cursor  getProducts (int PROD_PROD_FOLDER_CODE, String productNameFilter){
			
			String strSQL;
			String[] args = null;
			
			// The filter becomes a wildcard pattern as in getCashiers: "milk 1l" turns into
			// "%milk%1l%".
			if( !productNameFilter.equals("") ) {
				
				String[] filters = productNameFilter.split(" ", -1);
				
				productNameFilter="%";
				for(int i=0; i<filters.length;i++) {
					productNameFilter+=filters[i].trim()+"%";
				};
				
				strSQL="select * from " + TABLE_PRODUCT + " where " + PROD_NAME + " like ?";
				
				// A single word, such as "4601", is matched against both name and barcode with
				// "%4601%"; several words search names only.
				if( filters.length == 1 ) {
					strSQL+=" or " + PROD_SHTRIH_KOD + " like ?";
					args=new String[] { productNameFilter, productNameFilter };
				} else {
					args=new String[] { productNameFilter };
				};
				
				strSQL+=" order by "+PROD_NAME;
				
			} else {
				
				// Browsing runs a UNION ALL of two subqueries, each sorted by name: the folders
				// inside PROD_PROD_FOLDER_CODE come first, then its products. Folder rows fill the
				// product-only columns with ' ', so both halves have the same ten columns.
				if( PROD_PROD_FOLDER_CODE == 0 ) {
					//!@ Корень справочника
					strSQL= 

						"select * from (select _id, PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, PROD_THIS_FOLDER, ' ' AS PROD_PRICE, ' ' AS PROD_TYPE, ' ' AS PROD_UNIT, ' ' AS PROD_AGENT, ' ' AS PROD_MARKED_SIGN from " + TABLE_PRODUCT_FOLDER + 
						" where "           + PROD_FOLDER_CODE + " = " + PROD_PROD_FOLDER_CODE+
						" order by "    	+ PROD_NAME+") "+
						
						"union all "+ 
						
						"select * from (select _id, PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, PROD_THIS_FOLDER, PROD_PRICE, PROD_TYPE, PROD_UNIT, PROD_AGENT, PROD_MARKED_SIGN from " 	+ TABLE_PRODUCT +
						" where "           + PROD_FOLDER_CODE + " = "+PROD_PROD_FOLDER_CODE+
						" order by "    + PROD_NAME+")";
					
				} else {
					//!@ Не корень: первая строка ".." для перехода вверх
					strSQL= 
						  "select * from (select '0' as _id, '-1' as PROD_CODE, '..' as PROD_NAME, '0' as PROD_FOLDER_CODE, '1' as PROD_THIS_FOLDER, ' ' as PROD_PRICE, ' ' AS PROD_TYPE, ' ' AS PROD_UNIT, ' ' AS PROD_AGENT, ' ' AS PROD_MARKED_SIGN from " + TABLE_PRODUCT_FOLDER + " LIMIT 1) "+
						  
						  "union all "+ 
						  
    					  "select * from (select _id, PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, PROD_THIS_FOLDER, ' ' AS PROD_PRICE, ' ' AS PROD_TYPE, ' ' AS PROD_UNIT, ' ' AS PROD_AGENT, ' ' AS PROD_MARKED_SIGN from " + TABLE_PRODUCT_FOLDER + 
						  " where "           + PROD_FOLDER_CODE + " = "+PROD_PROD_FOLDER_CODE+
						  " order by "    + PROD_NAME+") "+
						  
						  "union all "+ 
						  
						  "select * from (select _id, PROD_CODE, PROD_NAME, PROD_FOLDER_CODE, PROD_THIS_FOLDER, PROD_PRICE, PROD_TYPE, PROD_UNIT, PROD_AGENT, PROD_MARKED_SIGN from " 	+ TABLE_PRODUCT +
						  " where "           + PROD_FOLDER_CODE + " = "+PROD_PROD_FOLDER_CODE+
						  " order by "    + PROD_NAME+")";
				}
			}
			// For a non-root folder the query starts with one synthetic ".." row (_id 0, code -1,
			// parent 0, marked as folder). It is selected from PRODUCT_FOLDER with LIMIT 1, so it
			// appears only while that table has at least one row. The caller closes the cursor.
			Cursor mCursor = mDB.rawQuery(strSQL, args);
			return mCursor;
		}
		
		/**
		 * Builds a backslash-separated path by recursion over parent codes. With folder 7 "Beer"
		 * inside folder 5 "Drinks" inside the root, 7 gives path(5)+"Beer\", which is
		 * "\Drinks\Beer\". A missing code yields "", and the parent chain has to end at 0 or at a
		 * missing code for the recursion to stop.
		 */
		public String ПолучитьМаршрутПапки(int folderCode){
	        	       	
	        String маршрут="";

	        // The root alone is a single backslash, which every deeper path starts with.
	        if(folderCode == 0) return "\\";
	        
	        String strSQL= "select * from "+TABLE_PRODUCT_FOLDER+
	        		" where "+PROD_CODE+" = "+String.valueOf(folderCode);
			Cursor mCursor = mDB.rawQuery(strSQL, null);
	        
			if(mCursor.moveToFirst()) 
			{
				// The parent path is built first, so names are appended from the root downward.
				маршрут=ПолучитьМаршрутПапки(mCursor.getInt(mCursor.getColumnIndex(PROD_FOLDER_CODE))) + 
						mCursor.getString(mCursor.getColumnIndex(PROD_NAME)) + "\\";
			}
			mCursor.close();
			return маршрут;
		}	

		/**
		 * Maps the boolean to the int overload: true reads PRODUCT_FOLDER, false reads PRODUCT.
		 */
		public Cursor  ПолучитьТовар(int PROD_ID, boolean PROD_THIS_FOLDER){
			return ПолучитьТовар( PROD_ID, PROD_THIS_FOLDER?1:0 );
		}		
		
		/**
		 * Looks up by _id, not by PROD_CODE; 0 selects PRODUCT and any other value selects
		 * PRODUCT_FOLDER.
		 */
		public Cursor  ПолучитьТовар(int PROD_ID, int PROD_THIS_FOLDER){
			
			String sql;
			if(PROD_THIS_FOLDER == 0)
				sql	= "select * from " + TABLE_PRODUCT +
					   " where _id = " + String.valueOf(PROD_ID);
			 else	
				 sql= "select * from " + TABLE_PRODUCT_FOLDER +
					   " where _id = " + String.valueOf(PROD_ID);
			
			Cursor mCursor = mDB.rawQuery(sql, null);
			return mCursor;
		}
		
		/**
		 * Looks up a product by its PROD_CODE; codes are checked for uniqueness on insert, so at
		 * most one row is expected.
		 */
		public Cursor  ПолучитьТовар(int код){
			String sql	= "select * from " + TABLE_PRODUCT +
						   " where "+PROD_CODE+" = " + String.valueOf(код);
			
			Cursor mCursor = mDB.rawQuery(sql, null);
			return mCursor;
		}		

		/**
		 * Exact barcode match with a bound argument, unlike the LIKE search in getProducts.
		 */
		public Cursor  ПолучитьТовар(String Штрихкод){
			String sql	= "select * from " + TABLE_PRODUCT +
						" where "+PROD_SHTRIH_KOD+" = ?";
						
			Cursor mCursor = mDB.rawQuery(sql, new String[] { Штрихкод });
			return mCursor;
		}		
		
		/**
		 * Looks up a folder by its PROD_CODE, the value that child rows keep in PROD_FOLDER_CODE.
		 */
		public Cursor  ПолучитьГруппуПоКоду(int КодГруппы){
				
			String sql= "select * from " + TABLE_PRODUCT_FOLDER+ 
						" where "+PROD_CODE+" = " + String.valueOf(КодГруппы);
			
			Cursor mCursor = mDB.rawQuery(sql, null);
			return mCursor;
		}		
		
		/**
		 * True when a folder with this PROD_CODE exists. Callers use it because no foreign key
		 * links PROD_FOLDER_CODE to PRODUCT_FOLDER.
		 */
		public boolean  ЕстьГруппа(int КодГруппы){
			
		    boolean findFlag=true;

			String sql= "SELECT * FROM "+TABLE_PRODUCT_FOLDER+
					" WHERE "+PROD_CODE+"="+String.valueOf(КодГруппы);
			

		    Cursor mCursor1 = mDB.rawQuery(sql, null); 
		    if (mCursor1.moveToFirst()) {
		    	findFlag=true;
		    	mCursor1.close();
		    }
		    else
		    	{
		    		findFlag=false;
		    		mCursor1.close();
		    	}
		    
		    mCursor1.close();
		    
			return findFlag;

		}
		
		/**
		 * folderCode becomes the new folder's own PROD_CODE and parentFolderCode its
		 * PROD_FOLDER_CODE; id 0 lets SQLite assign _id.
		 */
		public ErrMessage ДобавитьГруппуТовараВСправочник(int folderCode, String folderName, int parentFolderCode){
			return ДобавитьГруппуТовараВСправочник(0, folderCode, folderName, parentFolderCode);
		}
		
		/**
		 * Reuses the product insert with thisFolder 1 and neutral product values; the empty
		 * barcode skips the barcode check.
		 */
		public ErrMessage ДобавитьГруппуТовараВСправочник(int id, int folderCode, String folderName, int parentFolderCode){
			return ДобавитьТоварВСправочник(id, folderCode, folderName, 1, parentFolderCode, 0.0, 0, "", 0, 0, "", false, 0, 0, 0.0,
					0, false, 0, 0);
		}
		
		/**
		 * Same as the full overload with idTmp 0, so SQLite assigns _id.
		 */
		public ErrMessage ДобавитьТоварВСправочник(
				  int 		PROD_CODE, 
				  String 	PROD_NAME, 
				  int 		PROD_THIS_FOLDER, 
				  int		PROD_FOLDER_CODE, 
				  double	PROD_PRICE, 
				  int		PROD_TYPE, 
				  String	PROD_UNIT,
				  int 		PROD_AGENT,
				  int 		PROD_AGENTS_OP,
				  String	PROD_SHTRIH_KOD,
				  boolean 	PROD_MARKED_SIGN,
				  int 		PROD_PRODUCT_TYPE_CODE,
				  int 		PROD_TAX,
				  double 	PROD_EXCISE,
				  int		PROD_MARKED_TYPE,
				  boolean 	PROD_IS_PART_MARKED,
				  int 		PROD_PARTS_IN_MARKED,
				  int 		PROD_MEASURE_QUANTITY
		){
			return ДобавитьТоварВСправочник(0,PROD_CODE,PROD_NAME,PROD_THIS_FOLDER,PROD_FOLDER_CODE,PROD_PRICE,
					  PROD_TYPE,PROD_UNIT,PROD_AGENT,PROD_AGENTS_OP,PROD_SHTRIH_KOD,PROD_MARKED_SIGN,PROD_PRODUCT_TYPE_CODE,
					  PROD_TAX,PROD_EXCISE, PROD_MARKED_TYPE, PROD_IS_PART_MARKED, PROD_PARTS_IN_MARKED, PROD_MEASURE_QUANTITY );
					
		}	
		
		/**
		 * Inserts a product (thisFolder 0) or a folder (any other value). Codes: 3002 duplicate
		 * barcode, 3001 duplicate code, 3003 missing parent folder, 0 success. prodCode 0 asks for
		 * the next free code. shtrihKod must not be null when the country is "UZ", since contains
		 * is called on it.
		 */
		public ErrMessage ДобавитьТоварВСправочник(
												  int 		idTmp,
												  int 		prodCode, 
												  String 	prodName, 
												  int 		thisFolder, 
												  int		folderCode, 
												  double	price, 
												  int		prodType, 
												  String	unit,
												  int 		agent,
												  int 		agentsOp,
												  String	shtrihKod,
												  boolean 	markedSign,
												  int 		productTypeCode,
												  int 		tax,
												  double 	excise,
												  int		markedType,
												  boolean 	isPartMarked,
												  int 		partsInMarked,
												  int 		measureQuantity
												  ){
			String sql;
			ErrMessage er=null;
			// Stays "" unless the UZ split below finds a "$".
			String PROD_IKPU_=""; //!@uz
			
			
			//!@uz case Узбекистан PROD_IKPU вида ШК$IKPU
			if(AppState.ПолучитьСтрану().equals("UZ") && shtrihKod.contains("$")){
				// Splits at the first "$": "ABC$XYZ" stores barcode "ABC" and PROD_IKPU "XYZ", and
				// the uniqueness test then uses "ABC".
				PROD_IKPU_=shtrihKod.substring(shtrihKod.indexOf("$")+1);
				shtrihKod=shtrihKod.substring(0, shtrihKod.indexOf("$"));
			}
			

			//!@ проверяем на уникальность штрихкода
			if(shtrihKod != null && !shtrihKod.equals("")) {
				// Any product already using the barcode blocks the insert, for folders as well as
				// products.
				sql= "SELECT "+PROD_CODE+","+
						PROD_SHTRIH_KOD+
						" FROM "+TABLE_PRODUCT+
					 " WHERE "+PROD_SHTRIH_KOD+"= ?";
			
				Cursor mCursor = mDB.rawQuery(sql, new String[] { shtrihKod });
			
				if (mCursor.moveToFirst()) {
					//!@ повтор ШК
					er=new ErrMessage(3002, "Штрих код не уникален ("+ " "+shtrihKod+" )");
					mCursor.close();
					return er;
					}
				mCursor.close();
			}
			
			ContentValues cvProduct = new ContentValues();

			//!@ если товар
			
			if( thisFolder == 0 ) {

				// Product branch: PROD_THIS_FOLDER is stored as 0.
				cvProduct.put(PROD_THIS_FOLDER,   thisFolder);
				
				// A new code is one above the current maximum of PRODUCT.PROD_CODE: with codes 3,
				// 8 and 41 present the new one is 42.
				if(prodCode == 0) {
				//получить новый код
					prodCode=Получить_MAX_поКолонке(PROD_CODE, TABLE_PRODUCT);
					prodCode++;					
				} else{
					//!@ проверяем на уникальность PROD_CODE
					sql= "SELECT * FROM "+TABLE_PRODUCT+" WHERE "+PROD_CODE+"="+prodCode;
					
					// An explicit code must not exist in PRODUCT yet; folder codes are a separate
					// range and are not checked here.
					Cursor mCursor = mDB.rawQuery(sql, null);
				
					if (mCursor.moveToFirst()) {
						//!@ если PROD_CODE повторяется
						er=new ErrMessage(3001, "Код не уникален ("+prodCode+" )");
						mCursor.close();
						return er;
						}
					mCursor.close();						
				}
				
				//!@ ссылочная целостность между PROD_FOLDER_CODE и PROD_CODE на уровне базы данных отсутствует
				if(idTmp > 0 && folderCode > 0 && !ЕстьГруппа(folderCode)){
					// The parent folder is verified only when an explicit idTmp is given and
					// folderCode is positive; other inserts store folderCode unchecked.
					er=new ErrMessage(3003, "Нет группы с кодом "+String.valueOf(folderCode));			
					return er;
				}
				
				// Only a positive id is written, so 0 leaves _id to autoincrement.
				if(idTmp > 0 ) 
					cvProduct.put(PROD_ID, 		idTmp);
				cvProduct.put(PROD_CODE, 		prodCode);
				cvProduct.put(PROD_NAME, 		prodName);
				cvProduct.put(PROD_FOLDER_CODE,	folderCode);
				cvProduct.put(PROD_PRICE, 		price);
				cvProduct.put(PROD_TYPE, 		prodType);
				cvProduct.put(PROD_UNIT, 		unit);
				cvProduct.put(PROD_AGENT,		agent);
				cvProduct.put(PROD_AGENTS_OP,	agentsOp);
				cvProduct.put(PROD_SHTRIH_KOD,	shtrihKod);
				cvProduct.put(PROD_MARKED_SIGN,	(markedSign ? 1 : 0) );            
				
				cvProduct.put(PROD_PRODUCT_TYPE_CODE,	productTypeCode);
				cvProduct.put(PROD_TAX,	tax);
				cvProduct.put(PROD_EXCISE,	excise);
				cvProduct.put(PROD_MARKED_TYPE,	markedType);
				cvProduct.put(PROD_IS_PART_MARKED,	(isPartMarked ? 1 : 0) );//Признак частичного выбытия товара с единиц маркировки
				cvProduct.put(PROD_PARTS_IN_MARKED,	partsInMarked);
				cvProduct.put(PROD_MEASURE_QUANTITY,	measureQuantity);
				//!@uz
				cvProduct.put(PROD_IKPU,	PROD_IKPU_);
        		// The result of insert is not checked; the method reports code 0 after it.
        		mDB.insert(TABLE_PRODUCT, null, cvProduct);				
			}else{
				
				// Folder branch: only the five shared columns are written to PRODUCT_FOLDER.
				if(idTmp > 0 ) 
					cvProduct.put(PROD_ID, idTmp);
				
				cvProduct.put(PROD_THIS_FOLDER, thisFolder);
				
				//!@ если PROD_CODE =0, то получить новый код
				if(prodCode == 0) {
					// Folder codes are numbered on their own: one above the highest
					// PRODUCT_FOLDER.PROD_CODE.
					prodCode=Получить_MAX_поКолонке(PROD_CODE, TABLE_PRODUCT_FOLDER);
					prodCode++;					
				}
				else{
					
					// An explicit folder code must be unique among folders only.
					sql= "SELECT * FROM "+TABLE_PRODUCT_FOLDER+" WHERE "+PROD_CODE+"="+prodCode;
					Cursor mCursor = mDB.rawQuery(sql, null);
					
						if (mCursor.moveToFirst()) {//!@ если PROD_CODE повторяется
							er=new ErrMessage(3001, "Код не уникален");
							mCursor.close();
							return er;
							}
						mCursor.close();
					
				}
				
				
				cvProduct.put(PROD_CODE, 		prodCode);
				cvProduct.put(PROD_NAME, 		prodName);
				cvProduct.put(PROD_FOLDER_CODE,	folderCode);
				mDB.insert(TABLE_PRODUCT_FOLDER, null, cvProduct);				

			}
				
			// Reached after either insert; code 0 does not reflect the insert result.
			er=new ErrMessage(0, " Нет ошибок");			
			return er;
		}
		
		/**
		 * Moves a product (thisFolder 0) or a folder into folderCode, changing PROD_FOLDER_CODE
		 * only. 0 moves to the root without a check, a positive code must exist (else 3003), and
		 * the item's _id must exist in the chosen table (else 3004).
		 */
		public ErrMessage изменитьПапку(int id, int thisFolder, int folderCode){
			ErrMessage er=null;
			
			// The target is checked first, so a bad target fails before the item lookup.
			if(folderCode > 0 && !ЕстьГруппа(folderCode)){
				//!@ если в группу перемещается, то проверить, а есть ли вообще такая группа
				er=new ErrMessage(3003, "Нет группы с кодом "+String.valueOf(folderCode));			
				return er;
			}
				
			
			ContentValues cvProduct = new ContentValues();
			
			// The item is looked up by _id in the table that thisFolder selects, the same one the
			// update below writes.
			Cursor mCursorProduct = ПолучитьТовар(id, thisFolder);
			if(mCursorProduct.moveToFirst()) 
				cvProduct.put(PROD_FOLDER_CODE, folderCode);
			else{
				
				er=new ErrMessage(3004, "Не удалось найти элемент БД по id");
				mCursorProduct.close();
				return er;
			}				
			mCursorProduct.close();
			
			// The update uses _id, so the PROD_CODE of the item, and the links of its children,
			// stay as they were.
			if(thisFolder == 0)
				mDB.update(TABLE_PRODUCT, cvProduct, PROD_ID + " = ?", new String[] { String.valueOf(id)} );
			else
				mDB.update(TABLE_PRODUCT_FOLDER, 					  
						cvProduct, PROD_ID + " = ?", 
						new String[] { String.valueOf(id)} );
					
				
			
			er=new ErrMessage(0, " Нет ошибок");			
			return er;
			
		}
		
		/**
		 * Reuses the product update with thisFolder 1, which writes only code, name, parent and
		 * the folder flag to PRODUCT_FOLDER.
		 */
		public ErrMessage ОбновитьГруппуТовараВСправочнике(int PROD_ID,
														   int PROD_CODE, 
														   String PROD_NAME, 
														   int PROD_FOLDER_CODE){

			
			return ОбновитьТоварВСправочнике(PROD_ID, PROD_CODE, 
											 PROD_NAME, 1,
											 PROD_FOLDER_CODE, 0,
											 0, "",
											 0, 0,"", false, 0, 0, 0, 0, false, 0, 0
											 );
			
		} 
		
	
		/**
		 * Rewrites one row by _id in PRODUCT (thisFolder 0) or PRODUCT_FOLDER. The barcode must
		 * not be used by any other product (3002) and a positive folderCode must exist (3003).
		 * shtrihKod may be null or "" to skip the barcode test.
		 */
		public ErrMessage ОбновитьТоварВСправочнике (int id,

													int prodCode, 
													String prodName, 
													int thisFolder, 
													int folderCode, 
													double price, 
													int prodType, 
													String unit,
													int agent,
													int agentsOp,
													String shtrihKod,
													boolean markedSign,
													int productTypeCode,
													int tax,
													double excise,
													int markedType,
													boolean isPartMarked,
													int partsInMarked,
													int measureQuantity
								
		)
		{
			
			//!@ проверяем на уникальность штрихкода
			if(shtrihKod != null && !shtrihKod.equals("")) {
				// PROD_ID != ? excludes the row being edited, so saving a product with its own
				// unchanged barcode passes.
				Cursor cursor = mDB.rawQuery("SELECT "+PROD_ID
											+","+PROD_SHTRIH_KOD
											+" FROM "+TABLE_PRODUCT
											+" WHERE "+PROD_SHTRIH_KOD+ "=?"
											+ " AND "+PROD_ID+"!=?",
											new String[] { shtrihKod, String.valueOf(id) }
				);
				
				if(cursor.moveToFirst()) {
					ErrMessage er=new ErrMessage(3002, "Штрих код не уникален");
					cursor.close();
					return er;
				}
				cursor.close();
			}
			
			//!@ ссылочная целостность между PROD_FOLDER_CODE и PROD_CODE на уровне базы данных отсутствует
			//!@ если в группу перемещается, то проверить, а есть ли вообще такая группа
			if(folderCode > 0 && !ЕстьГруппа(folderCode)){
					// Folder 0, the root, needs no check.
					return new ErrMessage(3003, "Нет группы с кодом "+String.valueOf(folderCode));
			}
			// These four columns are written to both tables, so PROD_THIS_FOLDER of the target row
			// is set from thisFolder as well.
			ContentValues cvProduct = new ContentValues();
			

			cvProduct.put(PROD_THIS_FOLDER, thisFolder);	
			cvProduct.put(PROD_CODE, prodCode);
			cvProduct.put(PROD_NAME, prodName);
			
			cvProduct.put(PROD_FOLDER_CODE,folderCode );
			
			
			if (thisFolder == 0){
				//!@ товар в базе данных
				cvProduct.put(PROD_PRICE, price);
				cvProduct.put(PROD_TYPE, prodType);
				cvProduct.put(PROD_UNIT, unit);
				cvProduct.put(PROD_AGENT, agent);
				cvProduct.put(PROD_AGENTS_OP, agentsOp);
				cvProduct.put(PROD_SHTRIH_KOD, shtrihKod);
				cvProduct.put(PROD_MARKED_SIGN, (markedSign ? 1 : 0) );
				cvProduct.put(PROD_PRODUCT_TYPE_CODE, productTypeCode);
				cvProduct.put(PROD_TAX, tax);
				cvProduct.put(PROD_EXCISE, excise);
				// Each product update sets PROD_IKPU to "", since this path has no "$" split as on
				// insert.
				cvProduct.put(PROD_IKPU, "");
				cvProduct.put(PROD_MARKED_TYPE, markedType);
				cvProduct.put(PROD_IS_PART_MARKED, (isPartMarked ? 1 : 0) );
				cvProduct.put(PROD_PARTS_IN_MARKED, partsInMarked);
				cvProduct.put(PROD_MEASURE_QUANTITY, measureQuantity);
				
				// An unknown id updates nothing and still reports code 0.
				mDB.update(TABLE_PRODUCT, cvProduct, PROD_ID + " = ?", new String[] { String.valueOf(id)} );

			}else{
				//!@ папка в базе данных
				mDB.update(TABLE_PRODUCT_FOLDER, cvProduct, PROD_ID + " = ?", new String[] { String.valueOf(id)} );
			}
			
			return new ErrMessage(0, " Нет ошибок");		
			
		} 
		
		
		/**
		 * Deletes one buyer by _id inside a transaction; a missing row ends it uncommitted and
		 * returns code 3.
		 */
		public ErrMessage УдалитьПокупателяВСправочнике (int id){
			
			String sql;
			Cursor cursor;
						
			// The lookup and the delete share one transaction.
			mDB.beginTransaction();

			sql = "SELECT * FROM " + TABLE_BUYERS +
					" WHERE " + TABLE_BUYERS + "."+ BUYER_ID + " = " + String.valueOf(id);
			
				cursor = mDB.rawQuery(sql, null); 
				if (cursor.moveToFirst()) {
					}
					else
					{
					mDB.endTransaction();
						cursor.close();
						return new ErrMessage(3,"Не удалось спозиционироваться на записи в таблице "+TABLE_BUYERS+
								" c id = "+String.valueOf(id));
					}
					
					//!@ Удаление записи
					cursor.close();
					// Checks keep their own copy of the buyer in CH_BUYER_NAME and CH_BUYER_INN,
					// so deleting a buyer does not touch saved checks.
					mDB.delete(TABLE_BUYERS,  BUYER_ID+" = "+id, null);
					
					mDB.setTransactionSuccessful();
					mDB.endTransaction();
					
				return new ErrMessage(0, "Успешно выполнено");
		}
		
		/**
		 * Deletes one product (thisFolder 0) or folder by _id, returning code 1 when the row is
		 * missing. A folder delete fires PRODUCT_FOLDER_DELETE, which removes its products and
		 * subfolders along with it.
		 */
		public ErrMessage УдалитьТоварВСправочнике (int id, int thisFolder) {

			String tableName;
			ErrMessage er=null;
			Cursor cursor;
			String sql;

			
			// The lookup and the delete, including the trigger's deletes, run in one transaction.
			mDB.beginTransaction();
			if(thisFolder == 0)
				tableName=TABLE_PRODUCT;
			else
				tableName=TABLE_PRODUCT_FOLDER;
			
			sql = "SELECT * FROM " + tableName +
					" WHERE " + tableName + "."+ PROD_ID + " = " + String.valueOf(id);
			
				cursor = mDB.rawQuery(sql, null); 
				if (cursor.moveToFirst()) {
					}
					else
					{
					mDB.endTransaction();
						cursor.close();
						return new ErrMessage(1,"Не удалось спозиционироваться на записи в таблице "+tableName+
								" c id = "+String.valueOf(id));
					}
					
					//!@ Удаление записи
				cursor.close();
				// With recursive_triggers on, deleting folder 5 removes its products, and each
				// removed subfolder fires the trigger again for its own contents.
				mDB.delete(tableName,  PROD_ID+" = "+id, null);

					mDB.setTransactionSuccessful();
					mDB.endTransaction();
				
				er=new ErrMessage(0, "Успешно выполнено");
		
		return er;
	}

		/**
		 * Empties the agent table without checking product references, so PROD_AGENT values may
		 * point to ids that no longer exist.
		 */
		public void ОчиститьСправочникАгентов(){
			
			mDB.execSQL("DELETE FROM "+TABLE_AGENTS);

		}
		/**
		 * Empties the agent operation table, with no reference checks.
		 */
		public void ОчиститьСправочникАгентскихОпераций(){
			mDB.execSQL("DELETE FROM "+TABLE_AGENTS_OPERS);
		}
		
		/**
		 * Products are removed first, so the folder trigger then finds no products and only
		 * cascades through folders.
		 */
		public void ОчиститьСправочникТоваров(){
			
			//!@ очистить справочник товаров 
			
			mDB.execSQL("DELETE FROM "+TABLE_PRODUCT);
			// Each deleted folder fires PRODUCT_FOLDER_DELETE, which has no rows left to remove.
			mDB.execSQL("DELETE FROM "+TABLE_PRODUCT_FOLDER);
			
		}
		
		/**
		 * Removes every folder but keeps the products; the trigger is dropped first, because it
		 * would otherwise delete each folder's products.
		 */
		public void ОчиститьПапкиВСправочникеТоваров()
		{
			//!@ триггер снимается на время очистки и создается заново
			mDB.execSQL((String)"DROP TRIGGER IF EXISTS " + "PRODUCT_FOLDER_DELETE");
			
			// Products keep their PROD_FOLDER_CODE values, which now refer to no folder.
			mDB.execSQL("DELETE FROM "+TABLE_PRODUCT_FOLDER);	

			// The trigger comes back from the same helper text that onCreate and onOpen use, so it
			// is identical.
			String DB_TRIGGER_ProductFolder=mDBHelper.DB_TRIGGER_PRODUCT_FOLDER_DELETE();
			mDB.execSQL(DB_TRIGGER_ProductFolder);
			
		}
		
		
		/**
		 * Returns the largest value of Field_Code in Table. Callers add 1 to get the next free
		 * code.
		 */
		private int Получить_MAX_поКолонке(String Field_Code, String Table)
		{
			String sql;
			// The alias MAX is what getColumnIndex looks up below.
			sql	= "SELECT MAX("+Field_Code+") as "+"MAX FROM "	+ Table;
			
			Cursor mCursor = mDB.rawQuery(sql, null);
			
			// An aggregate query always returns one row, so moveToFirst has a row to move to.
			mCursor.moveToFirst();

			int max = mCursor.getInt(mCursor.getColumnIndex("MAX"));
			mCursor.close();
			return max;
			
		}
		
		/**
		 * Runs any SELECT text as given; the caller closes the cursor.
		 */
		public Cursor ВыполнитьЗапрос(String sql){
			return mDB.rawQuery(sql, null);
		}
		
		/**
		 * Runs one statement that returns no rows inside a transaction. If it throws, finally ends
		 * the transaction uncommitted and the exception reaches the caller.
		 */
		public void ВыполнитьЗапросСтранзакцией(String sql){
			mDB.beginTransaction();
			try {
				mDB.execSQL(sql);
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	
	/**
	 * Creates the schema at version DB_VERSION, steps old files up through migrate, and re-adds a
	 * few objects on every open.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		
	
		public DBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		
		/**
		 * migrate has no step that creates PRODUCT_FOLDER_DELETE, AGENTS_OPERS or PROD_AGENTS_OP,
		 * so onOpen makes sure of them on every open. IF NOT EXISTS and the caught exception make
		 * repeats harmless.
		 */
		@Override
		public void onOpen (SQLiteDatabase db){
			
			super.onOpen(db);
			
			// The trigger text uses IF NOT EXISTS, so running it on every open adds the trigger
			// only when it is missing.
			db.execSQL(DB_TRIGGER_PRODUCT_FOLDER_DELETE());
			db.execSQL(DB_CREATE_TABLE_AGENTS_OPERS());
			// SQLite has no ADD COLUMN IF NOT EXISTS; the SQLException raised for an existing
			// column is caught and ignored.
			try{
				db.execSQL("alter table PRODUCT add PROD_AGENTS_OP integer;");
			}catch(SQLException e){
				//!@ колонка уже есть
			}
			
		
		}

		/**
		 * Runs only for a new file and builds the full current schema, so migrate never runs for
		 * it. A new column must be added both here and in a migrate case.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			
			//!@ создание таблицы справочника товаров
			db.execSQL("create table "+ 
					 TABLE_PRODUCT
					+ "("
					+ DB.PROD_ID+" integer primary key autoincrement, "
					+ DB.PROD_THIS_FOLDER +" integer, "
					+ DB.PROD_CODE +" integer,"
					+ DB.PROD_NAME+" text, "
					+ DB.PROD_FOLDER_CODE+" integer,"
					+ DB.PROD_PRICE +" real,"
					+ DB.PROD_TYPE +" integer,"
					+ DB.PROD_UNIT+" text, "
					+ DB.PROD_AGENT +" integer, "
					+ DB.PROD_AGENTS_OP+" integer, "
					+ DB.PROD_SHTRIH_KOD+" text, "
					+ DB.PROD_MARKED_SIGN+" integer,"
					+ DB.PROD_TAX+" integer,"
					+ DB.PROD_PRODUCT_TYPE_CODE+" integer,"
					+ DB.PROD_EXCISE+" real,"
					+ DB.PROD_IKPU+" text,"
					+ DB.PROD_MARKED_TYPE+" integer,"
					+ DB.PROD_IS_PART_MARKED+" integer,"
					+ DB.PROD_PARTS_IN_MARKED+" integer,"
					+ DB.PROD_MEASURE_QUANTITY+" integer"
					+ ");");

			// The folder table holds only the five shared columns; product-only columns are faked
			// as ' ' in getProducts.
			db.execSQL("create table "+ 
					TABLE_PRODUCT_FOLDER
					+ "("
					+ DB.PROD_ID+" integer primary key autoincrement, "
					+ DB.PROD_THIS_FOLDER +" integer, "
					+ DB.PROD_CODE +" integer, "
					+ DB.PROD_NAME+" text, "
					+ DB.PROD_FOLDER_CODE+" integer"
					+ ");");
			
			
			
			//!@ создание таблицы чеков
			db.execSQL("create table "+
				TABLE_CHECKS
				+ "("
				+ DB.CH_ID+ " integer primary key autoincrement, "
				+ DB.CH_NCHECK+ " integer, "
				+ DB.CH_NKL+ " integer, "
				+ DB.CH_DATE  +" DATE, "
				+ DB.CH_TIME+" TIME, "
				+ DB.CH_FN_NUM+" text,"
				+ DB.CH_FD_NUM +" integer,"
				+ DB.CH_FD_SIGN +" integer,"
				+ DB.CH_FISCAL_DATETIME +" text,"
				+ DB.CH_PAYMENT+" text, "
				+ DB.CH_SUM+" real,"
				+ DB.CH_PAY_CASH+" real,"
				+ DB.CH_PAY_ECASH+" real,"
				+ DB.CH_PAY_PREPAYMENT + " real,"
				+ DB.CH_PAY_CREDIT + " real,"
				+ DB.CH_PAY_CONSIDERATION + " real,"
				+ DB.CH_CLOSED+" integer,"
				+ DB.CH_OF_SALE+" integer,"
				+ DB.CH_TYPE + " integer,"
				+ DB.CH_SNO_ID + " integer,"
				+ DB.CH_ADDITIONALPROPS + " text,"
				+ DB.CH_BUYER_NAME + " text,"
				+ DB.CH_BUYER_INN + " text,"
				+ DB.CH_BUYER_CONTACT + " text,"
				+ DB.CH_IS_CORRECTION + " integer NOT NULL,"
				+ DB.CH_CORRECTION_TYPE + " integer NOT NULL,"
				+ DB.CH_CORRECTION_DOC_DATE + " text,"
				+ DB.CH_CORRECTION_DOC_NUM + " text"
				+ ");");
			
			//!@ создание таблицы проданных товаров
			db.execSQL("create table "+ 
			 TABLE_SALES
					+ "("
					+ DB.SALE_ID+" integer primary key autoincrement, "
					+ DB.SALE_CH_ID + " integer,"
					+ DB.SALE_NPP + " integer,"
					+ DB.SALE_PROD_CODE + " integer,"
					+ DB.SALE_PROD_NAME+" text,"
					+ DB.SALE_PRICE+" real,"
					+ DB.SALE_QTY+" real,"
					+ DB.SALE_SUM+" real,"
					+ DB.SALE_TAX_TYPE + " integer,"
					+ DB.SALE_TAX_SUM+" real,"
					+ DB.SALE_PAYMENT_FORM_CODE + " integer,"
					+ DB.SALE_PRODUCT_TYPE_CODE+ " integer,"
					+ DB.SALE_PROD_TYPE + " integer, "
					+ DB.SALE_PROD_UNIT + " text, "
					+ DB.SALE_AGENT + " text, "
					+ DB.SALE_DISCOUNT_PROC+" real,"
					+ DB.SALE_DISCOUNT_SUM+" real,"
					+ DB.SALE_DISCOUNT_PROC_SUM+" integer,"
					+ DB.SALE_EXCISE+" real,"
					+ DB.SALE_SHTRIH_KOD+" text,"
					+ DB.SALE_MARKING_DATA + " text"
					+ ");");
			
			//!@ создание таблицы ККТ
			db.execSQL("create table "+
			 TABLE_KKT
					+ "("
					+ DB.KKT_ID+" integer primary key autoincrement, "
					+ DB.KKT_MODEL+" text,"
					+ DB.KKT_KKT_NUM+" text,"
					+ DB.KKT_FN_NUM+" text,"
					+ DB.KKT_FFD_FN_VER+" text,"
					+ DB.KKT_FFD_KKT_VER+" text,"
					+ DB.KKT_FFD_TOTAL_VER+" text,"
					+ DB.KKT_MAC+" text,"
					+ DB.KKT_PROGRAM_VER+" text,"
					+ DB.KKT_PROGRAM_DATE+" text,"
					+ DB.KKT_PROTOCOL_VER +" text,"
					+ DB.KKT_CRC +" text"
					+ ");");
			
			//!@ создание таблицы агентов
			db.execSQL(DB_CREATE_TABLE_AGENTS());
			//!@ создание таблицы покупателей
			db.execSQL(DB_CREATE_TABLE_BUYERS());
			//!@ создание таблицы кассиров
			db.execSQL(DB_CREATE_TABLE_CashierS());
			//!@ триггер на удаление
			db.execSQL(DB_TRIGGER_CHECKS_DELETE());
			
			//!@ пивной кран
			db.execSQL(DB_CREATE_TABLE_BEER_TAP());
			
			// Tables and triggers are created here without IF NOT EXISTS, except this table and
			// the folder trigger, which onOpen also creates.
			db.execSQL(DB_CREATE_TABLE_AGENTS_OPERS());

			//!@ триггер для папок на удаление
			db.execSQL(DB_TRIGGER_PRODUCT_FOLDER_DELETE());
		}
		
		/**
		 * IF NOT EXISTS lets onCreate and onOpen both run this statement on the same file.
		 */
		private String DB_CREATE_TABLE_AGENTS_OPERS() {
			String sql_=		
					"create table IF NOT EXISTS AGENTS_OPERS("
					+ DB.PAO_ID+" integer primary key autoincrement, "
					+ DB.PAO_OPER_NAME+" text"
					+ ");"; 
			return sql_;
		}
		
		//!@ Триггер на удаление записи с таблицы папок товаров
		public String DB_TRIGGER_PRODUCT_FOLDER_DELETE() {
			// Before a folder row is deleted, its products and direct subfolders are deleted too.
			// Deeper levels are reached only when recursive_triggers is on, which open() sets. The
			// method is public because ОчиститьПапкиВСправочникеТоваров rebuilds the trigger from
			// it.
			return "CREATE TRIGGER IF NOT EXISTS "
					+ "PRODUCT_FOLDER_DELETE"
								+ " BEFORE DELETE "
								+ " ON "	+ DB.TABLE_PRODUCT_FOLDER
								+ " BEGIN "	
								+ " DELETE FROM "	+ DB.TABLE_PRODUCT
								+ " WHERE "	+ DB.PROD_FOLDER_CODE      + " = OLD."		+ DB.PROD_CODE	+ ";"
								+ " DELETE FROM "	+ DB.TABLE_PRODUCT_FOLDER
								+ " WHERE "	+ DB.PROD_FOLDER_CODE      + " = OLD."		+ DB.PROD_CODE	+ ";"
								+ " END;";
		}
		
		//!@ создаем таблицу пивного крана
		private String DB_CREATE_TABLE_BEER_TAP() {
			// BEER_TAP_PRODUCT is NOT NULL; setBeeTap always puts an int, so inserts satisfy it.
			String sql_=		
					"create table "+ 
					DB.TABLE_BEER_TAP
									+ "("
									+ DB.BEER_TAP_ID+" integer primary key autoincrement, "
									+ DB.BEER_TAP_NAME+" text,"
									+ DB.BEER_TAP_PRODUCT+" integer NOT NULL,"
									+ DB.BEER_TAP_MARK+" text"
									+ ");";
			return sql_;
		}
		
		//!@ создаем таблицу справочника кассиров
		private String DB_CREATE_TABLE_CashierS() {
			// CASHIER_PASWORD is part of the table but is not written by the cashier add and
			// update methods.
			String sql_=		
					"create table "+ 
					DB.TABLE_CASHIERS
									+ "("
									+ DB.CASHIER_ID+" integer primary key autoincrement, "
									+ DB.CASHIER_NAME+" text,"
									+ DB.CASHIER_INN+" text,"
									+ DB.CASHIER_PASWORD+" text"
									+ ");";
			return sql_;
		}
		
		//!@ создаем таблицу справочника покупателей
		private String DB_CREATE_TABLE_BUYERS() {
			// BUYER_TELEPHONE holds the value after Phone_Обработать, which is what the phone
			// search in getBuyers matches.
			String sql_=		
					"create table "+ 
					DB.TABLE_BUYERS
									+ "("
									+ DB.BUYER_ID+" integer primary key autoincrement, "
									+ DB.BUYER_NAME+" text,"
									+ DB.BUYER_TYPE+" integer,"
									+ DB.BUYER_EMAIL+" text,"
									+ DB.BUYER_TELEPHONE+" text,"
									+ DB.BUYER_INN+" text"
									+ ");";
			return sql_;
		}
		
		//!@ создаем таблицу агентов
		private String DB_CREATE_TABLE_AGENTS(){
			// Used by onCreate and by migrate version 2, so both paths give the same agent table.
			String sql_=
			"create table "+
					DB.TABLE_AGENTS
					+ "("
					+ DB.AGENT_ID+" integer primary key autoincrement, "
					+ DB.AGENT_NAME+" text,"
					+ DB.AGENT_CODE+" integer,"
					+ DB.AGENT_PAYING_PHONE+" text,"
					+ DB.AGENT_TRANSF_NAME+" text,"
					+ DB.AGENT_TRANSF_INN+" text,"
					+ DB.AGENT_TRANSF_ADDRESS+" text,"
					+ DB.AGENT_TRANSF_PHONE+" text,"
					+ DB.AGENT_OPERATOR_PHONE+" text,"
					+ DB.AGENT_SUPPLIER_PHONE+" text,"
					+ DB.AGENT_SUPPLIER_INN+" text,"
					+ DB.AGENT_SUPPLIER_NAME+" text"
					+ ");";
			return sql_;		
		}		

		//!@ при удалении чека удаляются его строки продаж
		private String DB_TRIGGER_CHECKS_DELETE() {
			// No IF NOT EXISTS: it runs once in onCreate or in migrate version 7, and running it
			// again on the same file would fail.
			return "CREATE TRIGGER CHECKS_BD0 "
					+ "BEFORE DELETE ON "
					+ TABLE_CHECKS
					+ " BEGIN DELETE FROM"
					+ " " + TABLE_SALES
					+ " where "	+ TABLE_SALES	+"." + SALE_CH_ID	+" = OLD."+CH_ID+"; END;";
		}
		
		/**
		 * SQLiteOpenHelper calls this only when the stored version is lower than DB_VERSION.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Applies each step in order: a file at version 18 runs 19, 20 and then 21, and
			// versions with no case, such as 18, do nothing.
			for(int i = oldVersion + 1; i<=newVersion; i++)
			{
				migrate(db, i);
			}
		}
		
		//!@ миграция базы на указанную версию
		public void migrate(SQLiteDatabase db, int version) {
				// Each case makes the changes of exactly one version and must not repeat those of
				// another, since a chain of versions runs all of them.
				switch(version)
				{
					// The tables and triggers created here are the same ones onCreate builds for a
					// new file.
					case 2:
						// создание таблицы Agent
						db.execSQL(DB_CREATE_TABLE_AGENTS());
						break;
					case 3:
						// !@ добавил новое поле агент в таблицу продукты
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_AGENT+" integer;");
						break;
					case 4:
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_AGENT+" text;");
						break;
					case 5:
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_SHTRIH_KOD+" text;");
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_MARKED_SIGN+" integer;");
						break;
					case 6:
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_TAX+" integer;");
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_PRODUCT_TYPE_CODE+" integer;");
						break;
					// Adds the trigger that deletes sale lines together with their check, as
					// onCreate does.
					case 7:
						db.execSQL(DB_TRIGGER_CHECKS_DELETE());
						break;
					case 8:
						db.execSQL(DB_CREATE_TABLE_BUYERS());
						break;
					case 9:
						db.execSQL(DB_CREATE_TABLE_CashierS());
						break;
						
					case 10:
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_DISCOUNT_PROC+" real;");
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_DISCOUNT_SUM+" real;");
						break;
						
					case 11:
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_DISCOUNT_PROC_SUM+" integer;");
						break;
					case 12:
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_EXCISE+" real;");
						break;
					case 13:
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_EXCISE+" real;");
						break;
					case 14:
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_IKPU+" text;");
						ОбновитьШтрихкод_UZ(db);
						break;
					case 15:
						
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_SHTRIH_KOD+" text;");
						ОбновитьШтрихкод_UZ(db);
						break;
					case 16:
						db.execSQL("alter table "+TABLE_SALES+" add "+SALE_MARKING_DATA+" text;");
						break;
					case 17:
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_MARKED_TYPE+" integer;");
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_IS_PART_MARKED+" integer;");
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_PARTS_IN_MARKED+" integer;");
						break;
					case 19:
						db.execSQL("alter table "+TABLE_PRODUCT+" add "+PROD_MEASURE_QUANTITY+" integer;");
						break;
					case 20:						
						//!@ пивной кран
						db.execSQL(DB_CREATE_TABLE_BEER_TAP());
						break;
					// ALTER TABLE cannot add a NOT NULL column without a default, so these columns
					// are added plainly and filled with 0 for existing rows; ДобавитьЧек writes
					// both for new checks.
					case 21:	
						//!@ атрибуты чека коррекции
						db.execSQL("alter table "+TABLE_CHECKS+" add "+CH_IS_CORRECTION+" integer;");
						db.execSQL("alter table "+TABLE_CHECKS+" add "+CH_CORRECTION_TYPE+" integer;");
						// Sets both new flags to 0 on every old check, so old rows read as
						// ordinary checks.
						db.execSQL("update "+TABLE_CHECKS+" SET "+CH_IS_CORRECTION+" = 0"+","
										                                         +CH_CORRECTION_TYPE+" = 0"+";");
						db.execSQL("alter table "+TABLE_CHECKS+" add "+CH_CORRECTION_DOC_DATE+" text;");
						db.execSQL("alter table "+TABLE_CHECKS+" add "+CH_CORRECTION_DOC_NUM+" text;");
						break;
					// Unknown or unlisted versions change nothing.
					default:
						break;
				}
		}
		
		private void ОбновитьШтрихкод_UZ(SQLiteDatabase db) {
		}
	}
}
