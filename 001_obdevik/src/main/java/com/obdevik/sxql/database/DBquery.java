/*
 * Static helpers that run one SQL string through a DataFace connection and turn the outcome into a
 * plain value: a column map, a string, an int or an update count. Each DataFace method borrows a
 * connection with getConnection and hands it back with releaseConnection in its finally block,
 * after closing the result set and statement. Exceptions are logged and never rethrown, so callers
 * see failure only as null, -1 or a partial result. The Connection overload of getSingleResult
 * neither obtains nor releases its connection; the caller owns it.
 */
package com.obdevik.sxql.database;

import com.obdevik.sxql.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class DBquery 
{
    /**
     * Source tag passed to every Logger call in this class.
     */
    private static String myself="DBquery";
    
    /**
     * Executes SQL query and returns the first response row.
     * Returns null if no response value occurred.
     *
     */
    public static Hashtable getResult(DataFace df, String selectSQL)
    {
        // Reads only the first row and keys each value by its column label.
        Connection con = null;
        Statement s = null;     //Single SQL statement to send to the database
        ResultSet rs = null;    //Response data
        // Stays null when the query returns no rows or fails before the first row, so null means
        // both "no data" and "error".
        Hashtable result = null;
        ResultSetMetaData rsmd;
        int columns;
        
        try {
        
            con = df.getConnection();
            s = con.createStatement();
            rs = s.executeQuery(selectSQL);
            // Logged only after executeQuery succeeds, so a query that throws appears only through
            // the exception log below.
            Logger.log(7, myself, selectSQL);
            
            // Further rows are never read.
            if(rs.next()) {
                rsmd = rs.getMetaData();
                columns = rsmd.getColumnCount();
                // Initial capacity is the column count, e.g. 3 for "select a, b, c".
                result = new Hashtable(columns);
                
                for (int i = 1; i <= columns; ++i) {
                    Logger.log(7, myself, "getResult::"+rsmd.getColumnLabel(i)+": "+rs.getString(i));
                    // Labels are the AS aliases where given; if two columns share a label, the
                    // later value replaces the earlier one. A SQL NULL arrives from getString as
                    // null, which Hashtable.put rejects with a NullPointerException; the generic
                    // catch then logs it, and the columns stored before that one are returned.
                    result.put(rsmd.getColumnLabel(i), rs.getString(i));
                }
            }
        }
        catch (SQLException ex) {
            Logger.log(3, myself, ex.toString());
            Logger.log(3, ex);
        }
        catch (Exception ex) {
            Logger.log(3, myself, ex.toString());
        }
        finally {
            // Closing sits in its own try so that a failing close still reaches releaseConnection
            // below.
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
            }
            catch (Exception ex) {
                Logger.log(3, myself, ex.toString());
            }
            
            try {
                // Runs even when the query failed; con is still null here if getConnection threw.
                df.releaseConnection(con);
            }
            catch (Exception ex) {
                Logger.log(3, myself, ex.toString());
            }
        }
        
        return result;
    }
    
    /**
     * Executes SQL query and returns the first column.
     * If several response rows returned, it will contain the last row.
     * Returns null if no response value occured.
     *
     */
    public static String getSingleResult(DataFace df, String selectSQL)
    {
        // Borrows a connection, delegates to the Connection overload and always hands the
        // connection back.
        Connection con = null;
        String result = null;
        
        try {
            con = df.getConnection();
            // The overload catches its own exceptions, so failures that reach the catch below come
            // mainly from getConnection.
            result = getSingleResult(con, selectSQL);
        }
        catch (Exception ex) {
            Logger.log(3, myself, ex.toString());
        }
        finally {
            try {
                df.releaseConnection(con);
            }
            catch (Exception ex) {
                Logger.log(3, myself, ex.toString());
            }
        }
        
        return result;
    }
    
    /**
     * The caller supplies and keeps ownership of con; only the statement and result set are closed
     * here.
     */
    public static String getSingleResult(Connection con, String selectSQL)
    {
        Logger.log(5, myself, selectSQL);
        String result = null;
        Statement s = null;     //Single SQL statement to send to the database
        ResultSet rs = null;    //Response data
        
        try{
                s = con.createStatement();
                rs = s.executeQuery(selectSQL);
                
                // Every row is read and each overwrites the last, e.g. rows 'a','b','c' yield 'c';
                // the result is null with no rows or when the last row's first column is SQL NULL.
                while (rs.next()) {
                    result = rs.getString(1);
                }
        }
        catch (SQLException ex) {
            Logger.log(3, myself, "::getSingleResult: "+ex.toString());
            Logger.log(3, ex);
        }
        catch (Exception ex) {
            Logger.log(3, myself, "::getSingleResult: "+ex.toString());
            Logger.log(3, ex);
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
            }
            catch (Exception ex) {
                Logger.log(3, myself, ex.toString());
            }
        }
        
        return result;
    }
    
    /**
     * Executes SQL query and returns the first column as integer.
     * Returns -1 if no response rows returned or on error.
     * If several response rows returned, it will contain the last row.
     *
     */
    public static int getSingleInteger(DataFace df, String selectSQL)
    {
        Logger.log(3, myself, selectSQL);
        // -1 is returned for no rows and for errors, so it cannot be told apart from a real value
        // of -1.
        int result=-1;
        Connection con = null;
        Statement s = null;     //Single SQL statement to send to the database
        ResultSet rs = null;    //Response data
        
        try{
                con = df.getConnection();
                s = con.createStatement();
                rs = s.executeQuery(selectSQL);
                
                while (rs.next()) {
                    // With rows 4 and 7 the result is 7; JDBC getInt turns SQL NULL into 0.
                    result = rs.getInt(1);
                }
        }
        catch (SQLException ex) {
            Logger.log(3, myself, "getSingleInteger: "+ex.toString());
        }
        catch (Exception ex) {
            Logger.log(3, myself, "::getSingleInteger: "+ex.toString());
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
                // Release shares the try with the closes, so an exception from either close skips
                // releaseConnection.
                df.releaseConnection(con);
            }
            catch (Exception ex) {
                Logger.log(3, myself, ex.toString());
            }
        }
        
        return result;
    }
    
    /**
     *returns -1 if error.
     */
    public static int executeUpdate(DataFace df, String updateSQL)
    {
        Logger.log(3, myself, updateSQL);
        // JDBC gives the affected row count here, or 0 for statements that return nothing, such as
        // DDL.
        int result=0;
        Connection con = null;
        Statement s = null;     //Single SQL statement to send to the database
        
        try {
            
            con = df.getConnection();
            s = con.createStatement();
            result = s.executeUpdate(updateSQL);
        }
        catch (SQLException ex) {
            Logger.log(3, myself, "::executeUpdate: "+ex.toString());
            // Either catch sets -1, so callers test for a negative result.
            result = -1;
        }
        catch (Exception ex) {
            Logger.log(3, myself, "::executeUpdate: "+ex.toString());
            result = -1;
        }
        finally {
            try {
                if (s != null) s.close();
                df.releaseConnection(con);
            }
            catch (Exception ex) {
                Logger.log(3, myself,"::executeUpdate:"+ex.toString());
            }
        }
        
        return result;
    }
    
}
