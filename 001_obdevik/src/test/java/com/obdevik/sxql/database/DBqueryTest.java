/*
 * Runs DBquery's four calls against H2 in-memory databases through both DataSession and
 * DataAccessor, first on statements that succeed, then on ones that find no row or fail, where
 * getResult and getSingleResult give null and getSingleInteger and executeUpdate give -1. It also
 * checks that a session closed by valueUnbound, or an accessor whose connection was closed
 * directly, still answers the next query.
 */
package com.obdevik.sxql.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

/** DBquery's four calls over both DataFaces, with their error values */
public class DBqueryTest
{
    @Test public void queriesOverDataSessionAndItsConnectionClosesWithTheSession() throws Exception {
	Properties p = new Properties();
	p.setProperty("db.dbdriver", "org.h2.Driver");
	// DATABASE_TO_LOWER makes H2 report lowercase column names, which the row.get("id") and
	// row.get("name") lookups depend on.
	p.setProperty("db.dburl", "jdbc:h2:mem:session;DATABASE_TO_LOWER=TRUE");
	p.setProperty("db.dbuser", "sa");
	p.setProperty("db.dbpasswd", "");
	DataSession ds = new DataSession();
	ds.init(p);
	checkQueries(ds);
	Connection c = ds.getConnection();
	// valueUnbound with a null event must close the connection; the query after it must still
	// work, so a new connection is opened on demand.
	ds.valueUnbound(null);
	assertTrue(c.isClosed());
	assertEquals("1", DBquery.getSingleResult(ds, "select 1"));
    }

    @Test public void eachSessionReconnectsToItsOwnDatabaseAndNoneIsAnError() throws Exception {
	DataSession ds = new DataSession();
	// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
	// count of 0 after valueUnbound shows the same database was reached again.
	ds.init("jdbc:h2:mem:own;DB_CLOSE_DELAY=-1", "org.h2.Driver", "sa", "");
	assertEquals(0, DBquery.executeUpdate(ds, "create table own (id int)"));
	DataSession none = new DataSession();
	// No driver accepts this URL, so getConnection throws an SQLException whose message names the
	// URL.
	none.init("jdbc:nothing", "org.h2.Driver", "sa", "");
	try {
	    none.getConnection();
	    fail("no connection");
	}
	catch (SQLException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("jdbc:nothing"));
	}
	ds.valueUnbound(null);
	assertEquals("0", DBquery.getSingleResult(ds, "select count(*) from own"));
    }

    @Test public void queriesOverDataAccessor() throws Exception {
	DataAccessor da = new DataAccessor();
	da.init("jdbc:h2:mem:accessor;DATABASE_TO_LOWER=TRUE", "org.h2.Driver", "sa", "");
	checkQueries(da);
	da.getConnection().close();
	assertEquals("1", DBquery.getSingleResult(da, "select 1"));
    }

    static void checkQueries(DataFace df) {
	assertEquals(0, DBquery.executeUpdate(df, "create table t (id int, name varchar(9))"));
	assertEquals(2, DBquery.executeUpdate(df, "insert into t values (1, 'one'), (2, 'two')"));
	// getResult gives one row as a Hashtable from column name to value as a string.
	Hashtable row = DBquery.getResult(df, "select id, name from t order by id");
	assertEquals("1", row.get("id"));
	assertEquals("one", row.get("name"));
	// Both single-value calls here give the value of the second and last row of the ordered
	// result, two and 2, not the first.
	assertEquals("two", DBquery.getSingleResult(df, "select name from t order by id"));
	assertEquals(2, DBquery.getSingleInteger(df, "select id from t order by id"));

	// A query with no row and a query that fails both give null.
	assertNull(DBquery.getResult(df, "select id from t where id = 3"));
	assertNull(DBquery.getResult(df, "select nothing from t"));
	assertNull(DBquery.getSingleResult(df, "select nothing from t"));
	assertEquals(-1, DBquery.getSingleInteger(df, "select id from t where id = 3"));
	assertEquals(-1, DBquery.getSingleInteger(df, "select nothing from t"));
	assertEquals(-1, DBquery.executeUpdate(df, "update nothing set id = 1"));
    }
}
