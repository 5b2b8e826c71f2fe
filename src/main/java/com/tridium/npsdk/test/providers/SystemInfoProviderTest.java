package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.PlatformProviderAPITestRunner;
import com.tridium.nre.platform.PlatformUtil;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * SystemInfoProviderTest is used to exercise the 'system info' portion
 * of the IPlatformProvider API.
 * <p>
 * The 'system info' part of the API returns information allowing clients
 * to obtain product specific info.  For NPSDK products the vendor, product,
 * model and part names must not conflict with the names used by Tridium
 * products, and the default values must be customized.
 */
public class SystemInfoProviderTest
    extends PlatformProviderTest
{
  private static final String TRIDIUM_VENDOR = "tridium";

  // 'empty' methods, since they have no parameters to null.
  @Override
  public void testNullParameter()
  {
  }

  // 'empty' methods, since they have no parameters to test number limits.
  @Override
  public void testTooLargeParameter()
  {
  }

  /**
   * Validate a name value to match requirements, contains only alpha-numeric and -
   */
  static boolean validateName(String nameString)
  {
    if (nameString == null)
    {
      return false;  // MUST NOT be null
    }
    if (nameString.isEmpty())
    {
      return false;  // MUST NOT be empty
    }

    for (int i = 0; i < nameString.length(); ++i)
    {
      char c = nameString.charAt(i);
      // Character.isLetterOrDigit takes Unicode letters and digits, so accented letters or
      // non-Latin digits also pass, not just ASCII.
      boolean validChar = Character.isLetterOrDigit(c) || (c == '-');
      if (!validChar)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Validate a version value to match approximate requirements, contains only numeric and . separated
   */
  static boolean validateVersion(String versionString)
  {
    if (versionString == null)
    {
      return false;  // MUST NOT be null
    }
    
    if (versionString.contains(" "))
    {
      return false;  // MUST not have spaces
    }

    try
    {
      // Only '.' splits tokens, so empty segments vanish: "1..2", ".5" and "5." all pass, and an
      // empty string yields no tokens and is accepted.
      StringTokenizer st = new StringTokenizer(versionString, ".");
      while (st.hasMoreTokens())
      {
        // parseInt throws on non-digits and on values beyond the int range; the catch below turns
        // either into a rejection.
        int x = Integer.parseInt(st.nextToken());  // Valid numbers?
        // Integer.parseInt accepts a leading '-', so "-1" parses and has to be rejected here.
        if (x < 0)
        {
          return false;  // Must not be negative
        }
      }
    }
    catch(Exception x)
    {
      return false;
    }
    
    // if we get here it matched our approximate requirements
    return true;
  }
  
  /**
   * Validate boolean is converted from string
   */
  static boolean validateBoolean(String booleanString)
  {
    if (booleanString == null)
    {
      return false;  // MUST NOT be null
    }
    // The comparison is case sensitive, so "True" or "FALSE" are rejected.
    if (!"true".equals(booleanString) && !"false".equals(booleanString))
    {
      return false;  // MUST be true or false
    }
    return true;
  }
  
  /**
   * Test we always return a system host ID and it is reasonable.
   * <p>
   * Valid host IDs contain only alpha-numeric or - characters.  It is also
   * allowed to use # as a trailing character of the host id, which denotes
   * an indeterminate host ID.
   */
  public void testGetHostId()
  {
    String hostId = platformProvider.getHostId();

    System.out.println("IPlatformProvider::getHostId()");
    System.out.println();
    System.out.println("  host id = '" + hostId + "'");
    System.out.println();

    // verify records the failure without leaving the method, so a null host ID returns here.
    verify(platformProvider.getHostId() != null, "Host ID should not be null");
    if (hostId == null)
    {
      return;
    }
    // A single trailing '#' marks an indeterminate ID; only the part before it is checked. A bare
    // "#" leaves an empty prefix, which validateName rejects.
    if (hostId.isEmpty() == false && hostId.charAt(hostId.length() - 1) == '#')
    {
      verify(validateName(hostId.substring(0, hostId.length() - 1)),
             "Invalid Indeterminate Host ID '" + hostId + "', must contain only alpha-numeric or - "
             + "before the terminal #");
    }
    else
    {
      verify(validateName(hostId),
             "Invalid Host ID '" + hostId + "', must contain only alpha-numeric or -");
    }

    // VERIFY THAT THE HOST ID IS NOT THE REFERENCE IMPLEMENTATION
    verify(!"LNX-0000-0000-0000-0000".equalsIgnoreCase(hostId),
           "Host ID can not be the default implementation");
    // These comparisons ignore case, so a lower case form of either reference ID is caught as
    // well.
    verify(!"NPSDK-EVAL-0000-0000-0000-0000".equalsIgnoreCase(hostId),
           "Host ID can not be the default implementation");

    // WARN FOR NPSDK USAGE OF TRIDIUM HOSTIDS AND ID PREFIX
    if (PlatformUtil.isNpsdkPlatform() &&
        !PlatformProviderAPITestRunner.TRIDIUM_NPSDK &&
        !Boolean.getBoolean("niagara.test.noHostIdCheck"))
    {
      // The prefix check is done on an English lower case copy, so the result does not depend on
      // the default locale.
      if (hostId.toLowerCase(Locale.ENGLISH).startsWith("win-") ||
          hostId.toLowerCase(Locale.ENGLISH).startsWith("qnx-") ||
          hostId.toLowerCase(Locale.ENGLISH).startsWith("lnx-") ||
          hostId.toLowerCase(Locale.ENGLISH).startsWith("atlas-"))
      {
        System.out.println("*****************************************************************************************************************");
        System.out.println("* WARNING: Using a Tridium host ID prefix, this must be customized to vendor specific value before production!! *");
        System.out.println("*****************************************************************************************************************");
        verify(false, "Using Tridium host ID format");
      }
    }
  }

  /**
   * Test we always return a model/hardware product name.
   * <p>
   * The model name must follow these requirements:
   * <p>
   * #1 must be all alpha-numeric or '-'.
   * <p>
   * For NPSDK products, this must not conflict with Tridium product names
   * and must not be the default value.
   */
  public void testGetHostModel()
  {
    String model = platformProvider.getHostModel();
    System.out.println("IPlatformProvider::getHostModel()");
    System.out.println();
    System.out.println("  model = '" + model + "'");
    System.out.println();

    // A null or empty model fails validateName, so no separate null check is needed before the
    // calls that ignore case below.
    verify(validateName(model),
           "Invalid Host model '" + model + "', must contain only alpha-numeric or -");
    if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
    {
      if ("Workstation".equalsIgnoreCase(model) ||
          "NPM2".equalsIgnoreCase(model) ||
          "NPM3".equalsIgnoreCase(model) ||
          "NPM3E".equalsIgnoreCase(model) ||
          "NPM6".equalsIgnoreCase(model) ||
          "NPM6E".equalsIgnoreCase(model) ||
          "JVLN".equalsIgnoreCase(model) ||
          "TITAN".equalsIgnoreCase(model) ||
          "JACE-8000".equalsIgnoreCase(model) ||
          "EDGE10".equalsIgnoreCase(model) ||
          "ATLAS".equalsIgnoreCase(model) ||
          "ATLAS-SD".equalsIgnoreCase(model) ||
          "JACE-9000".equalsIgnoreCase(model))
      {
        verify(false, "Host model can not be '" + model + "', only available for Tridium products");
      }
      if ("unknownModel".equalsIgnoreCase(model))
      {
        System.out.println("*************************************************************************");
        System.out.println("* WARNING: Using default host model, must customize before production!! *");
        System.out.println("*************************************************************************");
        verify(false, "Using default host model");
      }
    }
  }

  /**
   * Test we return a model version string.  This is information defined
   * by your specific hardware.
   * <p>
   * The version must not be null; if not empty it must consist of
   * numbers and . separators.
   */
  public void testGetHostModelVersion()
  {
    String version = platformProvider.getHostModelVersion();
    System.out.println("IPlatformProvider::getHostModelVersion()");
    System.out.println();
    System.out.println("  version = '" + version + "'");
    System.out.println();

    verify(version != null, "Host model version can not be null");
    // verify does not leave the method, so this return keeps the isEmpty call below from meeting a
    // null.
    if (version == null)
    {
      return;
    }
    // An empty model version is allowed; only a non-empty one has to parse as a version.
    if (!version.isEmpty())
    {
      verify(validateVersion(version),
             "Invalid version format for version '" + version + "'");
    }
  }

  /**
   * Test we return a product string.  This is information defined
   * by your specific hardware.
   * <p>
   * For NPSDK products the product must not be empty, must not conflict
   * with Tridium product names and must not be the default value.
   */
  public void testGetHostProduct()
  {
    String product = platformProvider.getHostProduct();
    System.out.println("IPlatformProvider::getHostProduct()");
    System.out.println();
    System.out.println("  product = '" + product + "'");
    System.out.println();

    verify(product != null, "Host product can not be null");
    if (product == null)
    {
      return;
    }

    if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
    {
      // An empty product is only refused on NPSDK platforms outside Tridium builds; other
      // platforms accept it.
      verify(!product.isEmpty(), "Host product can not be zero length");

      if ("Workstation".equalsIgnoreCase(product) ||
          "NPM2".equalsIgnoreCase(product) ||
          "NPM3".equalsIgnoreCase(product) ||
          "NPM3E".equalsIgnoreCase(product) ||
          "NPM6".equalsIgnoreCase(product) ||
          "NPM6E".equalsIgnoreCase(product) ||
          "JVLN".equalsIgnoreCase(product) ||
          "TITAN".equalsIgnoreCase(product) ||
          "JACE-8000".equalsIgnoreCase(product) ||
          "EDGE10".equalsIgnoreCase(product) ||
          "ATLAS".equalsIgnoreCase(product) ||
          "ATLAS-SD".equalsIgnoreCase(product) ||
          "JACE-9000".equalsIgnoreCase(product))
      {
        verify(false, "Host product can not be '" + product + "', only available for Tridium products");
      }
      if ("unknownProduct".equalsIgnoreCase(product))
      {
        System.out.println("***************************************************************************");
        System.out.println("* WARNING: Using default host product, must customize before production!! *");
        System.out.println("***************************************************************************");
        verify(false, "Using default host product");
      }
    }

  }
  
  /**
   * Test we return a vendor string.  It must not be empty and can only
   * contain alpha-numeric and the - character.
   * !! Supported NPSDK products return your vendor/reseller name/id !!
   * !! Tridium Licensed products return 'tridium' !!
   * NPSDK SHALL NOT use tridium.  This is for tridium products only.
   */
  public void testGetHostVendor()
  {
    String vendor = platformProvider.getHostVendor();
    System.out.println("IPlatformProvider::getHostVendor()");
    System.out.println();
    System.out.println("  vendor = '" + vendor + "'");
    System.out.println();

    verify(validateName(vendor),
           "Invalid Host vendor '" + vendor + "', must contain only alpha-numeric or -");
    // Tridium platforms and Tridium NPSDK builds must report exactly "tridium", ignoring case;
    // other NPSDK builds must not.
    if (PlatformUtil.isTridiumPlatform() || PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
    {
      // tridium product
      verify(TRIDIUM_VENDOR.equalsIgnoreCase(vendor),
             "Host vendor invalid for Tridium product, must be '" + TRIDIUM_VENDOR + "'");
    }
    else if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
    {
      // !! NPSDK product - do not use a vendor value of 'tridium' !!
      verify(!TRIDIUM_VENDOR.equalsIgnoreCase(vendor),
             "Host vendor invalid for NPSDK product, must not be '" + TRIDIUM_VENDOR + "'");

      if ("unknownVendor".equalsIgnoreCase(vendor))
      {
        System.out.println("**************************************************************************");
        System.out.println("* WARNING: Using default host vendor, must customize before production!! *");
        System.out.println("**************************************************************************");
        verify(false, "Using default host vendor");
      }

    }
    
  }

  /**
   * Test we return a hardware serial number string.
   * <p>
   * The value must not be null.  For NPSDK products it must not be empty
   * and must not be the default value.
   */
  public void testGetHostSerialNumber()
  {
    String serialNumber = platformProvider.getHostSerialNumber();
    System.out.println("IPlatformProvider::getHostSerialNumber()");
    System.out.println();
    System.out.println("  serial number = '" + serialNumber + "'");
    System.out.println();

    verify(serialNumber != null, "Host serial number can not be null");
    if (serialNumber == null)
    {
      return;
    }

    if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
    {
      // An empty serial number is only refused on NPSDK platforms outside Tridium builds.
      verify(!serialNumber.isEmpty(), "Host serial number can not be zero length");
      
      if ("unknownSerialNumber".equalsIgnoreCase(serialNumber))
      {
        System.out.println("***************************************************************************");
        System.out.println("* WARNING: Using default host serial number, must customize before production!! *");
        System.out.println("***************************************************************************");
        verify(false, "Using default host serial number");
      }
    }


  }

  /**
   * Test we return a hardware parts string.  Use this method to specify
   * parts for this platform.
   * <p>
   * The value must not be null; an empty string is allowed.  Otherwise it
   * must be a 'parts' XML element whose sub-elements are 'part' elements
   * with a valid 'name' and 'version', and an optional 'installable'
   * value of "true" or "false".  For example:
   * <pre>
   * return "<parts>\n" +
   *        "    <part name=\"acme-os\" vendor=\"acme\" version=\"1.0\" installable=\"true\"/>\n" +
   *        "    <part name=\"acme-hardware\" vendor=\"acme\" version=\"5.0\" installable=\"false\"/>\n" +
   *        "  </parts>";
   * </pre>
   */
  public void testGetHostParts()
  {
    String parts = platformProvider.getHostParts();
    System.out.println("IPlatformProvider::testGetHostParts()");
    System.out.println();
    System.out.println(parts);
    System.out.println();

    verify(parts != null,
           "Host parts can not be null, use empty string or \"<parts/>\" if no extra parts are defined");
    if (parts == null)
    {
      return;
    }
    // An empty string means there are no extra parts and skips parsing; a non-empty one must be
    // well formed XML.
    if (parts.isEmpty())
    {
      return;  // zero length string is valid
    }

    // convert to XML element
    XElem partsElem = null;
    try
    {
      partsElem = XParser.make(parts).parse();
    }
    catch (Exception e)
    {
      // The method returns after a parse failure because partsElem would otherwise be null for the
      // checks below.
      verify(false, "Failed to parse getHostParts as an XML element, must be valid XML");
      e.printStackTrace();
      return;
    }

    // validate XElem format
    verify("parts".equals(partsElem.name()),
           "Parent element of getHostParts must be 'parts', actual name was '" + partsElem.name() + "'");
    for (XElem part : partsElem.elems())
    {
      verify("part".equals(part.name()),
             "Sub-elements of getHostParts 'parts' must be 'part', actual name was '" + part.name() + "'");

      // Validate the part subelement attributes
      verify(part.get("name", null) != null, "Part element is missing name");
      // A missing name has already failed the check above; validateName returns false on null, so
      // this check fails too instead of throwing.
      verify(validateName(part.get("name", null)),
             "Invalid part name '" + part.get("name", null) + "', must contain only alpha-numeric or -");

      // This reads the name without a default; the assert below records that the name was required
      // by the checks above.
      final String partName = part.get("name");
      assert partName != null;
      verify(part.get("version", null) != null, "Part \"" + partName + "\" is missing 'version'");

      verify(validateVersion(part.get("version", null)),
             "Invalid part version '" + part.get("version", null) + "' for \"" + partName + "\", must contain only numeric or .");

      // informational only, not required to exist
      part.get("desc", part.get("description", null));
      part.get("vendor", null);

      // installable is optional, but when it is present it must be exactly "true" or "false".
      final String installable = part.get("installable", null);
      if (installable != null)
      {

        verify(validateBoolean(installable),
               "Invalid part installable field '" + part.get("installable", null) + "' for \"" + partName
                   + "\", must be \"true\" or \"false\"");
      }
    }
  }

  /**
   * Test we return an operating system name.
   * !! Supported NPSDK products return your vendor/reseller name/id !!
   * !! Tridium Licensed products return tridium name !!
   * <p>
   * NPSDK SHALL NOT use tridium operating system names.  This is for tridium products only.
   * <p>
   * #1 must be all alpha-numeric or '-'.
   * #2 for NPSDK, must not start with 'tridium-'
   * #3 for NPSDK, should not start with the vendor name, as the vendor is
   *    automatically added in the part list
   */
  public void testOsName()
  {
    String name = platformProvider.getOsName();
    System.out.println("IPlatformProvider::getOsName()");
    System.out.println();
    System.out.println("  name = '" + name + "'");
    System.out.println();

    verify(validateName(name),
           "Invalid OS name '" + name + "', must contain only alpha-numeric or -");
    if (name != null && PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
    {
      // !! OS name MUST not start with tridium-
      if (name.startsWith(TRIDIUM_VENDOR + "-"))
      {
        verify(false, "OS name can not be '" + name + "', only available for Tridium products");
      }
      
      // Warn if the OS name starts with the Vendor Name represented by NPSDK, as the Vendor Name is automatically added to the part list
      String hostVendor = platformProvider.getHostVendor();
      // Example: vendor "acme" with OS name "acme-linux" fails, since the vendor is already added
      // to the part list.
      if (hostVendor != null && name.startsWith(hostVendor))
      {
        verify(false, "OS name '" + name + "' should not start with vendor '" + hostVendor + "' - vendor is automatically added in part list");
      }
    }
    
  }

  /**
   * Test we return an operating system version string.
   * <p>
   * #1 must not be null and must consist of numbers and . separators
   */
  public void testOsVersion()
  {
    String version = platformProvider.getOsVersion();
    System.out.println("IPlatformProvider::getOsVersion()");
    System.out.println();
    System.out.println("  version = '" + version + "'");
    System.out.println();

    verify(version != null, "OS version can not be null");
    if (version == null)
    {
      return;
    }

    verify(validateVersion(version),
           "Invalid version format for version '" + version + "'");
    
  }

  /**
   * Test we return an operating system description.
   * <p>
   * !! You must return a non-null value here, if empty zero length is ok
   */
  public void testOsDescription()
  {
    String description = platformProvider.getOsDescription();
    System.out.println("IPlatformProvider::getOsDescription()");
    System.out.println();
    System.out.println("  desc = '" + description + "'");
    System.out.println();

    verify(description != null, "OS description can not be null");
  }

  /**
   * Test we return an operating system architecture.
   * <p>
   * #1 must be all alpha-numeric or '-'.
   */
  public void testOsArchitecture()
  {
    String architecture = platformProvider.getOsArchitecture();
    System.out.println("IPlatformProvider::getOsArchitecture()");
    System.out.println();
    System.out.println("  arch = '" + architecture + "'");
    System.out.println();

    verify(validateName(architecture),
           "Invalid Host architecture '" + architecture + "', must contain only alpha-numeric or -");
  }

  /**
   * Test if we return an operating system installable status.
   * <p>
   * !! If isOsInstallable returns true, we must have a non-zero length and valid Version string returned.
   */
  public void testIsOsInstallable()
  {
    System.out.println("IPlatformProvider::isOsInstallable()");
    System.out.println();
    System.out.println("  rc = " + platformProvider.isOsInstallable());
    System.out.println();

    // isOsInstallable is called again instead of reusing the value printed above, so the check
    // relies on the provider giving the same answer twice.
    if (platformProvider.isOsInstallable())
    {
      String version = platformProvider.getOsVersion();
      verify(version != null, "OS version can not be null if OS installable == true");
      if (version == null)
      {
        return;
      }

      // An empty version would pass validateVersion, so when the OS is installable the length has
      // to be checked separately.
      verify(!version.isEmpty(), "OS version can not be zero length if OS installable == true");
      verify(validateVersion(version),
             "Invalid OS version '" + version + "' if OS installable == true");
    }
  }

  /**
   * Test that we have a valid nre version definition from the file
   * $(niagara.home)/bin/nreVersion.xml
   */
  public void testNreVersion()
  {
    String nreVersionPath = System.getProperty("niagara.home") + File.separator + "bin" +
        File.separator + "nreVersion.xml";
    // A missing file is reported but does not stop the method; the parse below then fails and that
    // is recorded as well.
    if (!new File(nreVersionPath).exists())
    {
      verify(false, "nreVersion.xml does not exist, expected path = '" + nreVersionPath + "'");
    }

    XElem nreVersionXml = null;
    try
    {
      nreVersionXml = XParser.make(new File(nreVersionPath)).parse();
      System.out.println();
      System.out.println("  Using nreVersion.xml: ");
      System.out.println();
      nreVersionXml.dump();
      System.out.println();

      verify("nre".equals(nreVersionXml.name()),
             "nreVersion.xml has to use name 'nre' for element");
      String name = nreVersionXml.get("name", null);
      // The desc attribute is read first, with description as the fallback.
      String desc = nreVersionXml.get("desc", nreVersionXml.get("description", null));
      String version = nreVersionXml.get("version", null);

      verify(name != null,
             "nreVersion.xml does not define a 'name' element, invalid file format");
      assert name != null;
      verify(validateName(name),
             "nreVersion.xml does not define a valid 'name' element, name = '" + name + "', use only alpha-numeric or -");

      // The default NPSDK name is rejected on every platform, not only on NPSDK platforms.
      if ("nre-core-npsdk".equalsIgnoreCase(name))
      {
        System.out.println("**********************************************************************************");
        System.out.println("* WARNING: Using default nreVersion.xml name, must customize before production!! *");
        System.out.println("**********************************************************************************");
        verify(false, "Using default nreVersion.xml name '" + name + "'");
      }

      if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
      {
        if ("nre-core-win-x64".equalsIgnoreCase(name) ||
            "nre-core-linux-x64".equalsIgnoreCase(name) ||
            "nre-core-win-x86".equalsIgnoreCase(name) || 
            "nre-core-qnx7-armle-v7".equalsIgnoreCase(name) ||
            "nre-core-ubuntu-core-arm64".equalsIgnoreCase(name))
        {
          verify(false, "NRE part name can not be '" + name + "', only available for Tridium products");
        }

      }

      verify(desc != null,
             "nreVersion.xml does not define a 'desc' element, invalid file format");
      assert desc != null;

      if ("Niagara Core for NPSDK".equalsIgnoreCase(desc))
      {
        System.out.println("**********************************************************************************");
        System.out.println("* WARNING: Using default nreVersion.xml desc, must customize before production!! *");
        System.out.println("**********************************************************************************");
        verify(false, "Using default nreVersion.xml desc '" + desc + "'");
      }
        
      verify(version != null,
             "nreVersion.xml does not define a 'version' element, invalid file format");
      assert version != null;
      verify(validateVersion(version),
             "nreVersion.xml does not define a valid 'version' element, version = '" + version + "'");

      System.out.println();
    }
    catch (Exception e)
    {
      verify(false, "Failed to parse " + nreVersionPath + " as an xml document, invalid format - " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Test that we have a valid JRE version definition from the file
   * $(niagara.home)/jre/jreVersion.xml, or jreVersion.xml in the
   * directory named by the NIAGARA_JRE_HOME environment variable if set.
   */
  public void testJreVersion()
  {
    String jreVersionPath;
    String niagaraJreHome = System.getenv("NIAGARA_JRE_HOME");
    // When NIAGARA_JRE_HOME is set, the file is looked for directly in that directory, not in a
    // jre subfolder.
    if (niagaraJreHome == null)
    {
      jreVersionPath =  System.getProperty("niagara.home") + File.separator + "jre" +
          File.separator + "jreVersion.xml";
    }
    else
    {
      System.out.println("NOTICE: Using NIAGARA_JRE_HOME for JRE path");
      jreVersionPath = niagaraJreHome + File.separator + "jreVersion.xml";
    }
    if (!new File(jreVersionPath).exists())
    {
      verify(false, "jreVersion.xml does not exist, expected path = '" + jreVersionPath + "'");
    }

    XElem jreVersionXml = null;
    try
    {
      jreVersionXml = XParser.make(new File(jreVersionPath)).parse();
      System.out.println();
      System.out.println("  Using jreVersion.xml: ");
      System.out.println();
      jreVersionXml.dump();

      verify("vm".equals(jreVersionXml.name()),
             "jreVersion.xml has to use name 'vm' for element");
      String name = jreVersionXml.get("name", null);
      String desc = jreVersionXml.get("desc", jreVersionXml.get("description", null));
      String version = jreVersionXml.get("version", null);

      verify(name != null,
             "jreVersion.xml does not define a 'name' element, invalid file format");
      assert name != null;
      verify(validateName(name),
             "jreVersion.xml does not define a valid 'name' element, name = '" + name + "', use only alpha-numeric or -");

      // These default names are rejected on every platform; the Tridium JRE names below are only
      // refused on NPSDK platforms.
      if ("acme-jre-linux-arm".equalsIgnoreCase(name) ||
          "jre-linux-arm".equalsIgnoreCase(name))
      {
        System.out.println("**********************************************************************************");
        System.out.println("* WARNING: Using default jreVersion.xml name, must customize before production!! *");
        System.out.println("**********************************************************************************");
        verify(false, "Using default jreVersion.xml name '" + name + "'");
      }

      if (PlatformUtil.isNpsdkPlatform() && !PlatformProviderAPITestRunner.TRIDIUM_NPSDK)
      {
        if ("oracle-jre-win-x64-es".equalsIgnoreCase(name) ||
            "oracle-jre-linux-x64-es".equalsIgnoreCase(name) ||
            "oracle-jre-win-x86-es".equalsIgnoreCase(name) ||
            "azul-jre-linux-headless-arm64".equalsIgnoreCase(name))
        {
          verify(false, "JRE part name can not be '" + name + "', only available for Tridium products");
        }
      }
        
      verify(desc != null,
             "jreVersion.xml does not define a 'desc' element, invalid file format");
      assert desc != null;
      verify(version != null,
             "jreVersion.xml does not define a 'version' element, invalid file format");
      assert version != null;
      verify(validateVersion(version),
             "jreVersion.xml does not define a valid 'version' element, version = '" + version + "'");

      System.out.println();
    }
    catch (Exception e)
    {
      verify(false, "Failed to parse " + jreVersionPath + " as an xml document, invalid format - " + e.getMessage());
      e.printStackTrace();
    }
  }

}
