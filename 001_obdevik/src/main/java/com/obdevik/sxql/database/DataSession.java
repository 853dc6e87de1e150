/*
 * Gives each instance its own JDBC connection, opened as soon as init runs and kept open across
 * requests. Both the Properties and ResourceBundle overloads of init lead into the four-string
 * init, which stores the settings and connects. getConnection reconnects with the stored settings
 * if the connection is missing or closed, and releaseConnection leaves it open. As an
 * HttpSessionBindingListener stored in an HTTP session, it closes the connection when the session
 * unbinds it.
 */
package com.obdevik.sxql.database;

import com.obdevik.sxql.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class DataSession implements DataFace, HttpSessionBindingListener
{
        static String myself = "DataSession";
        /**
         * Instance fields, so separate sessions keep separate settings and connections.
         */
        private String dburl=null,
        dbdriver=null,
        dbuser=null,
        dbpasswd=null;
        private Connection connection=null;
        
        
        public DataSession()
        {
        }
        
        public void init(Properties props)
        {
                dburl = props.getProperty("db.dburl");
                dbdriver = props.getProperty("db.dbdriver");
                dbuser = props.getProperty("db.dbuser");
                dbpasswd = props.getProperty("db.dbpasswd");
                // Opens the connection immediately through the four-string overload.
                init(dburl, dbdriver, dbuser, dbpasswd);
        }
        
        public void init(ResourceBundle rb)
        {
                dburl = rb.getString("db.dburl");
                dbdriver = rb.getString("db.dbdriver");
                dbuser = rb.getString("db.dbuser");
                dbpasswd = rb.getString("db.dbpasswd");
                init(dburl, dbdriver, dbuser, dbpasswd);
        }
        
        public void init(String url, String clss, String usr, String pass)
        {
                this.dburl = url;
                this.dbdriver = clss;
                this.dbuser = usr;
                this.dbpasswd = pass;
                // A failed connect is only logged, and connection keeps its previous value, so the
                // failure surfaces at the next getConnection.
                try{
                        Class.forName(dbdriver).newInstance();
                        connection= DriverManager.getConnection(dburl,dbuser,dbpasswd);
                }
                catch (Exception ex){
                        Logger.log(1, ex);
                }
        }
        
        public void setMaxConnections(String max)
        {
        }
        
        public Connection getConnection() throws Exception
        {
                // One reconnect attempt with the stored settings; if that still yields no open
                // connection, a SQLException naming the URL is thrown.
                if (connection == null || connection.isClosed()){
                        Logger.log(1, myself, "making new Connection");
                        init(dburl, dbdriver, dbuser, dbpasswd);
                        if (connection == null || connection.isClosed())
                                throw new SQLException(myself+": no connection to "+dburl);
                }
                return connection;
        }
        
        /**
         * Must be called from the <finally> section of code.
         *
         */
        public void releaseConnection(Connection c) throws Exception
        {
                //do nothing ...
        }
        
        // HttpSessionBindingListener interface
        
        public void valueBound(HttpSessionBindingEvent event) {
        };
        
        /**
         * Called by the servlet container when this object is removed from the session or the
         * session ends. The field is not cleared, so a later getConnection sees a closed
         * connection and reconnects.
         */
        public void valueUnbound(HttpSessionBindingEvent event) {
            // need to close the DB connection
            try  {
                if(null!=connection) {
                    Logger.log(1, "session unbound, connection closed");
                    connection.close();
                }
            }
            catch (SQLException ex) {
                // Close errors are logged and swallowed so unbinding finishes.
                Logger.log(3, ex);
            };
        };
        
}
