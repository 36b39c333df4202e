/*
 * Holds the driver's fixed identity values and static lookup tables: the property names treated as
 * secrets, the accepted SQL operators, a feature list and a name-keyed getInfo switch. Most values
 * are set at class load, while the operator array and the feature string are built on the first
 * call to their getters and then cached in static fields. Some getInfo answers, and
 * lookupSettings, are delegated to other classes for node, license and settings data.
 */
package IxtaTia;

import java.util.ArrayList;
import java.util.List;

public class DriverInfo {
   public static String buildNumber = "8750";
   public static String jdbcNamespace = "cdata.jdbc.elasticsearch";
   public static String productCode = "EERJV";
   public static String datasourceName = "Elasticsearch";
   public static String urlPrefix = "jdbc:elasticsearch:";
   public static String helpUrl = "https://docs.exampleco.example/help/EEJ/jdbc/default.htm";
   public static String companyName = "Exampleco";
   public static String companyWebsite = "www.exampleco.example";
   public static String copyrightNotice = "All rights reserved.";
   public static Boolean fipsEnabled = false;
   public static String jarName = "cdata.jdbc.elasticsearch.jar";
   public static String[] reservedSuffixes = new String[]{"_jdbc", "_synch", "_enthubh"};
   /**
    * Secret property names are split into password-like and key-like groups, which
    * getAllSecretProperties joins into one array.
    */
   private static String[] passwordProperties = new String[]{"APIKey", "FirewallPassword", "OdaPassword", "Password", "ProxyPassword", "PWD", "SSLClientCertPassword"};
   private static String[] keyProperties = new String[]{"AWSAccessKey", "AWSSecretKey", "AWSSessionToken", "OAuthEncryptKey", "OEMKey", "PLI", "SSLCert", "SSLClientCert", "SSLServerCert"};
   private static String[] ignoredProperties = new String[0];
   private static String[] ignoredOptions = new String[0];
   /**
    * Both stay null until their getter first runs and fills them.
    */
   private static String[] operators;
   private static String supportedFeatures;

   /**
    * Delegates straight to SettingsFactory.create with the given name; nothing is cached here.
    */
   public static Settings lookupSettings(String name) {
      return SettingsFactory.create(name);
   }

   public static String[] getPasswordProperties() {
      return passwordProperties;
   }

   public static String[] getKeyProperties() {
      return keyProperties;
   }

   /**
    * Builds a new array each call, with key properties first, then password properties: 9 key
    * names at indexes 0 to 8, then 7 password names at indexes 9 to 15, 16 entries in all.
    */
   public static String[] getAllSecretProperties() {
      String[] all = new String[keyProperties.length + passwordProperties.length];
      System.arraycopy(keyProperties, 0, all, 0, keyProperties.length);
      System.arraycopy(passwordProperties, 0, all, keyProperties.length, passwordProperties.length);
      return all;
   }

   public static String[] getIgnoredProperties() {
      return ignoredProperties;
   }

   public static String[] getIgnoredOptions() {
      return ignoredOptions;
   }

   /**
    * Runs a local PropertyParser over the single setting UseFIPSCompliantAPI=true; the fipsEnabled
    * field is not changed here.
    */
   public static void enableFips() {
      PropertyParser parser = new PropertyParser();
      parser.parse("UseFIPSCompliantAPI=true");
   }

   public static String getSupportedFeatures() {
      // The list is concatenated once and kept, so later calls return the same String instance.
      if (supportedFeatures == null) {
         String features = "assignedid,";
         features = features + "distinct,";
         features = features + "limit,";
         features = features + "like,";
         features = features + "aggs,";
         features = features + "count,";
         features = features + "countdistinct,";
         features = features + "groupby,";
         features = features + "orderby,";
         features = features + "offset,";
         features = features + "select,";
         features = features + "insert,";
         features = features + "update,";
         features = features + "upsert,";
         features = features + "delete,";
         features = features + "bulkinsert,";
         features = features + "bulkupdate,";
         features = features + "bulkupsert,";
         features = features + "bulkdelete,";
         features = features + "multipleschemas,";
         // Every entry, the last one included, is followed by a comma, so the stored string ends
         // with "multipleschemas,".
         supportedFeatures = features;
      }

      return supportedFeatures;
   }

   public static String[] getOperators() {
      // Filled on the first call; later calls return the same array, so its 18 entries, from "="
      // through "NOT CONTAINS", keep this order.
      if (operators == null) {
         List list = new ArrayList();
         list.add("=");
         list.add(">");
         list.add("<");
         list.add(">=");
         list.add("<=");
         list.add("<>");
         list.add("!=");
         list.add("LIKE");
         list.add("NOT LIKE");
         list.add("IS NULL");
         list.add("IS NOT NULL");
         list.add("IN");
         list.add("NOT IN");
         list.add("AND");
         list.add("OR");
         list.add("BETWEEN");
         list.add("CONTAINS");
         list.add("NOT CONTAINS");
         operators = (String[])list.toArray(new String[0]);
      }

      return operators;
   }

   /**
    * Looks up a key case-insensitively, so "version" and "VERSION" both give the version string;
    * keys not matched here return null.
    */
   public static String getInfo(String name) {
      if ("Product".equalsIgnoreCase(name)) {
         return "Exampleco JDBC Driver for Elasticsearch 2023";
      } else if ("Edition".equalsIgnoreCase(name)) {
         return "JDBC";
      } else if ("Version".equalsIgnoreCase(name)) {
         return "23.0.8750.0";
      } else if ("Datasource".equalsIgnoreCase(name)) {
         return datasourceName;
      } else if ("NodeId".equalsIgnoreCase(name)) {
         // NodeId and License are computed by other classes on each call rather than stored here.
         return NodeIdentity.getNodeId();
      } else if ("HelpURL".equalsIgnoreCase(name)) {
         return helpUrl;
      } else if ("SKU".equalsIgnoreCase(name)) {
         return "EEJ";
      } else if ("Lang".equalsIgnoreCase(name)) {
         return "en";
      } else if ("License".equalsIgnoreCase(name)) {
         return LicenseManager.getLicenseInfo();
      } else if ("Location".equalsIgnoreCase(name)) {
         // Gives the filesystem path of the code source this class was loaded from, such as the
         // jar location.
         return DriverInfo.class.getProtectionDomain().getCodeSource().getLocation().getPath();
      } else if ("Environment".equalsIgnoreCase(name)) {
         // Reports the running Java version, or null when the java.version property cannot be
         // read.
         return StringUtils.getSystemProperty("java.version", null);
      } else if ("DataSyncVersion".equalsIgnoreCase(name)) {
         return "Standard";
      } else if ("DataSyncCategory".equalsIgnoreCase(name)) {
         return "Source";
      } else if ("AppCfg".equalsIgnoreCase(name)) {
         // AppCfg is answered with an empty string, not null, so callers can tell it apart from an
         // unknown key.
         return "";
      } else if ("DefaultLocation".equalsIgnoreCase(name)) {
         return getDefaultLocation();
      } else if ("EnterpriseHubVersion".equalsIgnoreCase(name)) {
         return "Standard";
      } else if ("RealDB".equalsIgnoreCase(name)) {
         return "false";
      } else if ("MarketingCategory".equalsIgnoreCase(name)) {
         return "database";
      } else if ("WhiteLabel".equalsIgnoreCase(name)) {
         return "false";
      } else {
         // SNO asks LicenseManager for the serial number with all three array arguments null; any
         // exception from that call is swallowed and turned into a null result.
         if ("SNO".equalsIgnoreCase(name)) {
            try {
               return LicenseManager.getSerialNumber((boolean[])null, (boolean[])null, (int[])null);
            } catch (Exception ex) {
               return null;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Returns null for every index.
    */
   public static String getPlaceholder(int index) {
      return null;
   }

   public static LicenseProvider getLicenseManager() {
      return LicenseManager.getProvider();
   }

   /**
    * The path keeps %APPDATA% unexpanded and uses Windows backslash separators.
    */
   private static String getDefaultLocation() {
      return "%APPDATA%\\Exampleco\\Elasticsearch Data Provider\\Schema";
   }
}
