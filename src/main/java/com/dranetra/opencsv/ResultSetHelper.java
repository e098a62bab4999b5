package com.dranetra.opencsv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * interface used to fetch data from a JDBC {@link ResultSet}
 */
public interface ResultSetHelper {

    /**
     * get the column names from a {@link ResultSet}
     * 
     * @param rs - {@link ResultSet} of data that's written to CSV.
     * @return Column names as strings.
     * @throws SQLException if the column names cannot be read.
     */
    public String[] getColumnNames(ResultSet rs) throws SQLException;

    /**
     * get the column values from a {@link ResultSet}
     * 
     * @param rs - {@link ResultSet} of data that's written to CSV.
     * @return Column values as strings.
     * @throws SQLException if the column values cannot be read.
     * @throws IOException  if a value cannot be read.
     */
    public String[] getColumnValues(ResultSet rs) throws SQLException, IOException;
}
