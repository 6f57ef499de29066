/*
 * Contract for an identified, named SQL source that opens read or write connections through a
 * coroutine continuation and binds string values into prepared statements.
 */
package app.datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;

import kotlin.coroutines.Continuation;

public interface SqlConnectionSource {
	String getId();

	String getName();

	boolean backslashEscapes();

	Object openConnection(boolean write, CancellableStatement statement, Continuation<? super Connection> continuation);

	void bindParameter(PreparedStatement statement, int index, String value);
}
