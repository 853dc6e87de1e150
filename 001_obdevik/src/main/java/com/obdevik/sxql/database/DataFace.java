/*
 * Contract for connection providers used by DBquery: configure with init, borrow with
 * getConnection, and give back with releaseConnection from a finally block.
 */
package com.obdevik.sxql.database;

import java.sql.Connection;
import java.util.Properties;

public interface DataFace
{
        public void init(Properties props);
        
        public void init(String url, String clss, String usr, String pass);
        
        public void setMaxConnections(String max);
        
        public Connection getConnection() throws Exception;
        
        /**
         * Must be called from the <finally> section of code.
         *
         */
        public void releaseConnection(Connection conn) throws Exception;
        
}
