/*
 * Runs a configured SQL statement once for each input item whose url matches the source filter,
 * and turns every returned row into a new item added to the output list. run() clones items into
 * newItems and opens one connection through getConnection(). For each matching item it builds a
 * PreparedStatement, runs it, and copies each row's columns into both the source item and a new
 * row item. When "rollback" is "true", every item shares one transaction, which is committed at
 * the end or rolled back on error. getConnection() resolves its settings with replace_vars_line
 * and keeps loaded driver instances in the static driverCache.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SQLTask extends Task{
	/**
	 * Shared by every SQLTask, keyed by "driverFiles:driverClass", so later tasks reuse the same
	 * Driver instance instead of loading the class again.
	 */
	static Properties driverCache = new Properties();
	
	public SQLTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}
	public void run(){
		Connection conn = null;
		Properties fake_item = null;
		try{
			newItems = (Vector)items.clone();
			// With no input, a placeholder item is added so the query still runs once; it is
			// removed from both lists at the end of run().
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			conn = getConnection();
			
			// getConnection() always turns auto-commit on, so it is turned off here, after
			// connecting, only in rollback mode.
			if(prefs.getProperty("rollback", "false").equals("true")){
				conn.setAutoCommit(false);
			}
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// Non-matching items are skipped but stay in newItems from the clone, so they pass
				// through unchanged.
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
					Start.checkStatus(tracker, this);
					// item2 is a copy in which every String value has its single quotes
					// backslash-escaped, for example O'Brien becomes O\'Brien; it feeds only the
					// text substitution below, while the parameters take the raw values from item.
					Properties item2 = (Properties)item.clone();
					Enumeration keys = item2.keys();
					while(keys.hasMoreElements()){
						String key = keys.nextElement().toString();
						if(item2.get(key) instanceof String){
							item2.put(key, Common.replace_str(item2.getProperty(key, ""), "'", "\\'"));
						}
					}
					// A quoted item variable such as '{name}' becomes a parameter; the rest is text.
					String sql = prefs.getProperty("db_query", "");
					Vector params = new Vector();
					// Each '{key}' whose key names a String value of item becomes ?, and that raw
					// value is queued; for example "where n='{name}' and p='{path}'" becomes
					// "where n=? and p=?" with params [name, path]. Unknown keys stay for
					// replace_vars_line, and the scan resumes just past the inserted ?.
					for(int i = sql.indexOf("'{"); i >= 0; i = sql.indexOf("'{", i + 1)){
						int end = sql.indexOf("}'", i);
						if(end > 0 && item.get(sql.substring(i + 2, end)) instanceof String){
							params.addElement(item.getProperty(sql.substring(i + 2, end)));
							sql = sql.substring(0, i) + "?" + sql.substring(end + 2);
						}
					}
					sql = replace_vars_line(sql, item2, info);
					PreparedStatement ps = conn.prepareStatement(sql);
					// JDBC parameters are 1-based, and params keeps the order in which the
					// placeholders appeared.
					for(int i = 0; i < params.size(); i++){
						ps.setString(i + 1, (String)params.elementAt(i));
					}
					msg("Executing SQL:"+sql);
					int count = 0;
					ps.execute();
					boolean bad_oracle = false;
					msg("Looping through query results...");
					// Walks at most 10 results: update counts are stored as result_count and
					// skipped with getMoreResults, and the first ResultSet is read and then ends
					// the loop. count is not reset, so an update count of 3 followed by rows
					// numbers them 4, 5 and so on.
					for(int loops=0; loops<10; loops++){
						ResultSet rs = ps.getResultSet();
						if(rs==null){
							count = ps.getUpdateCount();
							if(count>=0){
								msg("Result count:"+count);
								item.put("result_count", count+"");
							}
						}else{
							msg("Got ResultSet for query...");
						}
						// No ResultSet and a negative update count means the statement has no
						// further results.
						if(rs==null && count<0)
							break;
						
						if(rs==null){
							ps.getMoreResults();
							continue;
						}
						
						Vector cols = new Vector();
						SimpleDateFormat logDateFormat = new SimpleDateFormat(System.getProperty("crushftp.log_date_format", "MM/dd/yyyy hh:mm:ss aa"), Locale.US);
						
						// Each row becomes a Properties with its "row" number and every column
						// under its label.
						while(rs.next()){
							count++;
							Properties p = new Properties();
							p.put("row", count+"");
							for(int xx=0; xx<rs.getMetaData().getColumnCount(); xx++){
								String key = rs.getMetaData().getColumnLabel(xx+1);
								// A NULL timestamp throws here; the error is logged and only the
								// lowercase copy below is set, as an empty string.
								if(rs.getMetaData().getColumnTypeName(xx+1).equalsIgnoreCase("TIMESTAMP")){
									try{
										p.put(key, logDateFormat.format(new Date(rs.getTimestamp(xx+1).getTime())));
									}catch(Exception e){	
										msg(e);
									}
								}else if(rs.getMetaData().getColumnTypeName(xx+1).equalsIgnoreCase("DOUBLE")){
									try{
										// 2.50 becomes "2.5" and 1.0E7 becomes "10000000"; a SQL
										// NULL reads as 0.0 and gives "0".
										p.put(key, java.math.BigDecimal.valueOf(rs.getDouble(xx+1)).stripTrailingZeros().toPlainString());
									}catch(Exception e){	
										msg(e);
									}
								}else{
									String val = null;
									try{
										val = rs.getString(xx+1);
									}catch(Exception e){
										// This error text sets bad_oracle, which ends the column
										// loop, the row loop and then the item loop; the commit
										// after the loop still runs.
										if((e+"").toUpperCase().indexOf("RESULTSET.NEXT WAS NOT CALLED")>=0){
											bad_oracle = true;
										}else{
											msg(e);
										}
									}
									if(bad_oracle){
										break;
									}
									// SQL NULL in other column types is stored as the text "null".
									if(val==null){
										val = "null";
									}
									p.put(key, val);
								}
								if(!bad_oracle){
									// A lowercase copy lets later variables use either case. cols
									// gains every label once per row, so 2 rows of 3 columns give
									// 6 entries.
									p.put(key.toLowerCase(), p.getProperty(key, ""));
									cols.addElement(key);
								}
							}
							if(bad_oracle){
								break;
							}
							// The source item also takes each row's values; with several rows, the
							// last row's values remain.
							item.putAll(p);
							// Rows without a url column get a url built from the row number and
							// the row's own text, so later filters have something to match.
							if(!p.containsKey("url")){
								p.put("url", "sql://"+count+"/"+p);
							}
							newItems.addElement(p);
							addStat(p, true);
							msg("Result:"+p);
							try{
								// Some drivers close the set after the last row; drivers that
								// throw from isClosed are ignored.
								if(rs.isClosed()){
									break;
								}
							}catch(Throwable e){
								
							}
						}
						rs.close();
						// Stored as a Vector rather than text.
						item.put("sql_columns", cols);
						break;
					}
					if(bad_oracle){
						break;
					}
					ps.close();
					log(true, "true", item);
					// process_first stops after the first matching item has been queried.
					if(prefs.getProperty("process_first", "false").equals("true")){
						break;
					}
				}
			}
			if(prefs.getProperty("rollback", "false").equals("true")){
				conn.commit();
			}
		}catch(Exception e){
			if((e+"").toUpperCase().indexOf("FETCH OUT OF SEQUENCE")<0){
				error = e;
				msg(e);
				log(false, e.toString(), null);
				try {
					if(conn!=null && prefs.getProperty("rollback", "false").equals("true")){
						conn.rollback();
					}
				} catch (SQLException ee) {
					msg(ee);
					log(false, ee.toString(), null);
				}
			}
			if(newItems.indexOf(lastItem)<0){
				newItems.addElement(lastItem);
			}
		}
		try {
			if(conn!=null)conn.close();
		} catch (Exception e) {}
		if(fake_item!=null){newItems.remove(fake_item); items.remove(fake_item);}
	}
	/**
	 * Opens the connection run() uses, either through a cached driver loaded from the listed jar
	 * files or through a driver class loaded fresh on each call.
	 */
	public Connection getConnection() throws Exception{
		Connection conn = null;
		// The placeholder item gives replace_vars_line an item context for resolving the
		// connection settings.
		Properties fake_item = new Properties();
		fake_item.put("url", "ftp://127.0.0.1/");
		String db_url = replace_vars_line(prefs.getProperty("db_url"), fake_item, info);
		try{
			String db_pass = Common.encryptDecrypt(prefs.getProperty("db_pass"), false);
			db_pass = replace_vars_line(db_pass, fake_item, info);
			final String db_user = replace_vars_line(prefs.getProperty("db_user"), fake_item, info);
			final String db_driver_file = replace_vars_line(prefs.getProperty("db_driver_file"), fake_item, info);
			final String db_driver = replace_vars_line(prefs.getProperty("db_driver"), fake_item, info);
            if (!db_driver_file.equals("")){
            	if(!driverCache.containsKey(db_driver_file+":"+db_driver)){
            		// db_driver_file is a semicolon-separated list, for example "a.jar;b.jar"
            		// gives two URLs.
            		final String[] db_drv_files = db_driver_file.split(";");
            		final URL[] urls = new URL[db_drv_files.length];
            		for(int x=0; x<db_drv_files.length; x++){
            			urls[x] = new File_U(db_drv_files[x]).toURI().toURL();
            		}
            		Object failure = AccessController.doPrivileged(new PrivilegedAction () {
		            	public Object run(){
		                    try{
		                    	Driver driver = null;
		                    	ClassLoader cl = null;
		                    	// Unless crushftp.security.classloader is "true", the shared
		                    	// Common.common_classLoader is used and the jar URLs are ignored.
		                    	// A failure is returned out of the privileged block and rethrown
		                    	// below.
		                    	if(!System.getProperty("crushftp.security.classloader", "false").equals("true")){
		                    		cl = Common.common_classLoader;
			                    }else{
			                    	cl = new URLClassLoader(urls);
			                    }
		                    	driver = (Driver) cl.loadClass(db_driver).newInstance();
		                    	driverCache.put(db_driver_file+":"+db_driver, driver);
		                    }catch (Exception e) {
		                    	msg(e);
		                    	return e;
		                    }
		                    return null;
		                }
	            	});
            		if(failure != null) throw (Exception)failure;
            	}
            	Properties props = new Properties();
            	props.setProperty("user", db_user);
            	props.setProperty("password", db_pass);
            	conn = ((Driver)driverCache.get(db_driver_file+":"+db_driver)).connect(db_url, props);
            }else{
            	// Without driver files the class comes from the shared loader and is instantiated
            	// on every call, with no caching.
            	Class drvCls = Common.common_classLoader.loadClass(db_driver);
            	Driver driver = (Driver)drvCls.newInstance();
            	Properties props = new Properties();
            	props.setProperty("user", db_user);
            	props.setProperty("password", db_pass);
            	conn = driver.connect(db_url, props);
            }
            conn.setAutoCommit(true);
		}catch(Exception e){
			msg(e);
			throw e;
		}
		return conn;
	}
}
