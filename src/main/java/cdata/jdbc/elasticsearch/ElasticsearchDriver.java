/*
 * Registers itself with DriverManager when the class loads and turns a matching URL into an
 * ElasticsearchConnection. The text after DriverInfo.urlPrefix becomes name=value properties. The
 * Properties argument fills only names the URL leaves unset. Every resulting name is checked
 * against SettingsFactory.getAll before the connection is made.
 */
package cdata.jdbc.elasticsearch;

import IxtaTia.ConnectionSupport;
import IxtaTia.DocumentKey;
import IxtaTia.DriverInfo;
import IxtaTia.ElasticsearchConnection;
import IxtaTia.PropertyParser;
import IxtaTia.Settings;
import IxtaTia.SettingsFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC entry point: takes URLs that start with DriverInfo.urlPrefix followed by name=value
 * pairs separated by ';', checks each name and opens a connection.
 */
public class ElasticsearchDriver implements Driver {
	static {
		try {
			// A failure here becomes ExceptionInInitializerError, so the class fails to load
			// rather than staying unregistered.
			DriverManager.registerDriver(new ElasticsearchDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(DriverInfo.urlPrefix);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			// Null, not an exception, tells DriverManager that this driver does not take the URL,
			// so it can try the next driver.
			return null;
		}
		DocumentKey props = new PropertyParser().parse(url.substring(DriverInfo.urlPrefix.length()));
		if (info != null) {
			for (String name : info.stringPropertyNames()) {
				// A name already in the URL keeps its value, and an empty value in info adds
				// nothing.
				if (props.countValues(name) == 0 && !info.getProperty(name).isEmpty()) {
					props.setValue(name, info.getProperty(name));
				}
			}
		}
		HashSet valid = new HashSet();
		for (Settings setting : SettingsFactory.getAll()) {
			valid.add(setting.getName());
		}
		ConnectionSupport support = new ConnectionSupport();
		for (int i = 0; i < props.size(); i++) {
			// A name that lookupSettings resolves is checked under the setting's own name. A name
			// it does not resolve is checked as written.
			Settings setting = DriverInfo.lookupSettings(props.getName(i));
			support.checkPropertyName(valid, setting == null ? props.getName(i) : setting.getName());
		}
		return new ElasticsearchConnection(url, props);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		java.util.ArrayList<DriverPropertyInfo> properties = new java.util.ArrayList<>();
		for (Settings setting : SettingsFactory.getAll()) {
			properties.add(new DriverPropertyInfo(setting.getName(), setting.getDefaultValue()));
		}
		return properties.toArray(new DriverPropertyInfo[0]);
	}

	@Override
	public int getMajorVersion() {
		// Takes the part before the first dot of the Version info. With 23.0.8750.0 this gives 23,
		// and getMinorVersion gives the 0 after it.
		return Integer.parseInt(DriverInfo.getInfo("Version").split("\\.")[0]);
	}

	@Override
	public int getMinorVersion() {
		return Integer.parseInt(DriverInfo.getInfo("Version").split("\\.")[1]);
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("The driver does not log through java.util.logging.");
	}
}
