/*
 * Supplies one JDBC connection held in static fields and shared by all instances and threads. Any
 * init overload overwrites the static settings for every instance. getConnection opens the
 * connection on first use, or again after it was closed. releaseConnection leaves it open, so each
 * caller gets the same connection.
 */
package com.obdevik.sxql.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.ResourceBundle;

public class DataAccessor implements DataFace
{
        /**
         * Static, so calling init on one instance changes the settings seen by all; new values
         * take effect only when a connection is next opened.
         */
        private static String dburl=null,
        dbdriver=null,
        dbuser=null,
        dbpasswd=null;
        static Connection connection=null;
        static String myself = "DataAccessor";
        
        
        public DataAccessor()
        {
                
        }
        
        public void init(Properties props)
        {
                // Missing keys give null here, while the ResourceBundle overload throws
                // MissingResourceException instead.
                dburl = props.getProperty("db.dburl");
                dbdriver = props.getProperty("db.dbdriver");
                dbuser = props.getProperty("db.dbuser");
                dbpasswd = props.getProperty("db.dbpasswd");
        }
        
        public void init(ResourceBundle rb)
        {
                dburl = rb.getString("db.dburl");
                dbdriver = rb.getString("db.dbdriver");
                dbuser = rb.getString("db.dbuser");
                dbpasswd = rb.getString("db.dbpasswd");
        }
        
        public void init(String url, String clss, String usr, String pass)
        {
                this.dburl = url;
                this.dbdriver = clss;
                this.dbuser = usr;
                this.dbpasswd = pass;
        }
        
        /**
         * Accepted and ignored, since only one connection exists.
         */
        public void setMaxConnections(String max)
        {
        }
        
        public Connection getConnection() throws Exception
        {
                synchronized (DataAccessor.class) { // one connection for all accessors and threads
                // A live connection is reused even after init changed the settings.
                if (connection == null || connection.isClosed()){
                        try{
                                // Loading the driver class lets it register with DriverManager
                                // before the connection is requested.
                                Class.forName(dbdriver).newInstance();
                                connection= DriverManager.getConnection(dburl,dbuser,dbpasswd);
                        }
                        catch (Exception ex){
                                // Rethrown after printing so that the DBquery helpers see the
                                // failure and log it.
                                ex.printStackTrace(System.err);
                                throw ex;
                        }
                }
                return connection;
                }
        }
        
        /**
         * Must be called from the <finally> section of code.
         *
         */
        public void releaseConnection(Connection c) throws Exception
        {
                //do nothing ...
        }
        
}
