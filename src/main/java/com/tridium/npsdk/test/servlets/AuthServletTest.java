/*
 * Checks a remote daemon's /auth servlet over an HTTP session. setup sends one GET /auth and keeps
 * its status code and parsed XML in fields, which verifySc and verifyXml then examine. verifyXml
 * also stores whether authentication is read-only in a static on the test runner, and
 * verifyFailure reads that flag, so test() calls verifyXml before verifyFailure. The other checks
 * send their own GETs with query parameters and overwrite xmlResponse. Errors in setup, or in the
 * first four checks inside test(), end the run through exitTestWithMessage.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.util.DaemonAuthUtil;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.nre.util.Version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class AuthServletTest
    extends NPSDKServletTest
{
    /**
     * Holds the most recently parsed response; setup fills it and later requests replace it.
     */
    private XElem xmlResponse;
    /**
     * Status code of the setup request only; later requests check their status through the
     * connection instead.
     */
    private int rc;

    @Override
    public void setup() throws Exception
    {
        try
        {
            super.setup();

            session.setMethod("GET");
            session.setURI("/auth");
            HttpConnection connection = session.connect();
            rc = connection.getStatusCode();
            xmlResponse = XParser.make(connection.getInputStream()).parse();
        }
        catch (Throwable t)
        {
            // Any throwable, including a parse failure, ends the run here, because every later
            // check depends on this first response.
            exitTestWithMessage("ERROR: Failed to setup auth servlet test ("+t.getMessage()+")" +
                ", can not determine default credentials status");
        }
    }

    public void verifySc()
    {
        verify(rc == 200);
    }

    public void verifyXml()
    {
        // Becomes true only for a native scheme whose type ends with "basic/native"; it gates the
        // extra request at the end of the method.
        boolean isBasicNative = false;

        verify("authInfo".equals(xmlResponse.name()));
        XElem authElem = xmlResponse.elem("auth");

        verify(authElem != null);
        assert authElem != null;
        String currentType = authElem.get("type", null);
        verify(currentType != null);
        assert currentType != null;

        String supportedTypes = authElem.get("authTypesSupported", null);
        verify(supportedTypes != null);
        assert supportedTypes != null;

        //Daemons from 4.9.0.78 on must report the 'readonly' property; for older ones it defaults to false.
        String readonlyString;
        // Daemons at or above this version must send readonly, so its absence fails; older ones
        // are read with a default of "false".
        if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.9.0.78")) >=0 )
        {
            readonlyString = authElem.get("readonly", null);
            verify(readonlyString != null,"auth servlet is missing the 'readonly' property");
            assert readonlyString != null;
        }
        else
        {
            readonlyString = authElem.get("readonly","false");
        }

        // Published for verifyFailure, which chooses its request set from this flag.
        NiagaraDaemonServletTestRunner.isAuthenticationReadonly = Boolean.parseBoolean(readonlyString);

        Set<String> authTypesSupported = new HashSet<String>();
        // Splits the comma list into a set, so duplicates collapse; "a,b" gives two entries, while
        // a value made only of commas splits to nothing and trips the empty check below.
        Collections.addAll(authTypesSupported, authElem.get("authTypesSupported" ).split(","));

        Set<String> knownAuthenticationTypes = new HashSet<String>();
        Collections.addAll(knownAuthenticationTypes,  DaemonAuthUtil.knownAuthenticationTypes);

        verify(!authTypesSupported.isEmpty(),"Zero authentication types supported");

        for (String authTypeSupported : authTypesSupported)
        {
            // Every advertised type must appear in the library's known list; one unknown entry
            // fails.
            verify(knownAuthenticationTypes.contains(authTypeSupported),
              "Unrecognized authentication type \""+authTypeSupported+"\" supported on platform");
        }

        // File schemes must name a user, and native schemes must carry defaultlocal (value and
        // realm) and admingroup (name and id); other types get no structure check.
        if (DaemonAuthUtil.isFileScheme(currentType))
        {
            XElem userElem = authElem.elem("user");
            verify(userElem!=null);
            assert userElem != null;
            verify(userElem.get("name",null)!=null);
        }
        else if (DaemonAuthUtil.isNativeScheme(currentType))
        {
            XElem defaultlocalElem = authElem.elem("defaultlocal");
            verify(defaultlocalElem!=null);
            assert defaultlocalElem != null;
            verify(defaultlocalElem.get("value",null)!=null );
            verify(defaultlocalElem.get("realm",null)!=null);
            XElem admingroupElem = authElem.elem("admingroup");
            verify(admingroupElem!=null);
            assert admingroupElem != null;
            verify(admingroupElem.get("name",null)!=null);
            verify(admingroupElem.get("id",null)!=null);

            // endsWith also accepts a type with a prefix before "basic/native", but the follow-up
            // check requires the type to equal "basic/native" ignoring case.
            isBasicNative = currentType.endsWith("basic/native");
        }

        // Domains are optional; when present, each domain and each of its groups must have all of
        // the listed attributes.
        XElem[] domainElems = xmlResponse.elems("domain");

        if (domainElems != null)
        {
            for (XElem domainElem : domainElems)
            {
                verify(domainElem.get("name",    null)!=null);
                verify(domainElem.get("local",   null)!=null);
                XElem[] groupElems = domainElem.elems("group");
                if (groupElems != null)
                {
                    for (XElem groupElem : groupElems)
                    {
                        verify(groupElem.get("canDelete",    null)!=null);
                        verify(groupElem.get("canModify",    null)!=null);
                        verify(groupElem.get("name",    null)!=null);
                        verify(groupElem.get("id",    null)!=null);
                    }
                }
            }
        }

        // Repeats the request with two reqPassword parameters and expects the same native
        // structure back; a connection or parse error records one failure and skips the structure
        // checks.
        if (isBasicNative)
        {
            session.setMethod("GET");
            session.setURI("/auth?reqPassword=foo&reqPassword=bar");
            try
            {
                HttpConnection connection = session.connect();
                connection.checkOk();
                xmlResponse = XParser.make(connection.getInputStream()).parse();
                verify(true);
            }
            catch (Exception e)
            {
                verify(false);
                return;
            }
            verify("authInfo".equals(xmlResponse.name()));
            authElem = xmlResponse.elem("auth");
            verify(authElem !=null);
            assert authElem != null;
            currentType = authElem.get("type", null);
            verify(currentType!=null);
            assert currentType != null;
            verify(currentType.equalsIgnoreCase("basic/native"));
            XElem defaultlocalElem = authElem.elem("defaultlocal");
            verify(defaultlocalElem!=null);
            assert defaultlocalElem != null;
            verify(defaultlocalElem.get("value",null)!=null );
            verify(defaultlocalElem.get("realm",null)!=null);
            XElem admingroupElem = authElem.elem("admingroup");
            verify(admingroupElem!=null);
            assert admingroupElem != null;
            verify(admingroupElem.get("name",null)!=null);
            verify(admingroupElem.get("id",null)!=null);
        }
    }

    public void verifyFailure()
    {
        //With read-only authentication only a bare update request is checked for rejection.
        session.setMethod("GET");
        // With read-only authentication, only a bare update request is sent and it must be refused
        // with 400; the parameter cases below are skipped.
        if (NiagaraDaemonServletTestRunner.isAuthenticationReadonly)
        {
            String uri = "/auth?update=true";

            uri = session.appendSessionCSRFToken(uri);
            session.setURI(uri);
            try
            {
                HttpConnection connection = session.connect();
                connection.checkStatus(400);
                xmlResponse = XParser.make(connection.getInputStream()).parse();
                verify(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false);
            }
            return ;
        }

        //Each of the following update requests is invalid and must be rejected with http 400.
        String uri = "/auth?update=true&authtype=&user=tridium&password=niagara";

        // The session's CSRF token is appended to each update URI before it is set on the session.
        uri = session.appendSessionCSRFToken(uri);
        session.setURI(uri);
        try
        {
            HttpConnection connection = session.connect();
            connection.checkStatus(400);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }

        // Valid file-scheme type but an empty user name.
        uri = "/auth?update=true&authtype=scram-glibc-sha512/file&user=&password=niagara";

        uri = session.appendSessionCSRFToken(uri);
        session.setURI(uri);
        try
        {
            HttpConnection connection = session.connect();
            connection.checkStatus(400);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            verify(false);
            e.printStackTrace();
        }

        // Valid type and user but an empty password.
        uri = "/auth?update=true&authtype=scram-glibc-sha512/file&user=tridium&password=";

        uri = session.appendSessionCSRFToken(uri);
        session.setURI(uri);
        try
        {
            HttpConnection connection = session.connect();
            connection.checkStatus(400);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }

        // Type name absent from the supported list.
        uri = "/auth?update=true&authtype=fooauthentication&user=tridium&password=niagara";

        uri = session.appendSessionCSRFToken(uri);
        session.setURI(uri);
        try
        {
            HttpConnection connection = session.connect();
            connection.checkStatus(400);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
    }

    /**
     * Asks the servlet whether the user is still on default credentials; a missing default
     * attribute counts as false. If it is true, the whole run stops, since the remaining tests
     * should not run on such a platform.
     */
    public void verifyNonDefault()
    {
        session.setMethod("GET");
        String uri = "/auth?checkDefault=true";
        session.setURI(uri);
        try
        {
            HttpConnection connection = session.connect();
            connection.checkStatus(200);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify("authInfo".equals(xmlResponse.name()));
            XElem authElem = xmlResponse.elem("auth");
            verify(authElem !=null);
            assert authElem != null;
            XElem userElem = authElem.elem("user");
            verify(userElem != null);
            assert userElem != null;
            if (userElem.getb("default",false))
            {
                exitTestWithMessage("ERROR: The default credentials (\"" +
                  userElem.get("name") + "\") were found on this platform, test can " +
                  "not continue!\n#        Please use Workbench to update/remove credentials and restart."
                  );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
    }

    /**
     * Older daemons ignore sendDomain=false, so the check would fail on them and is skipped.
     */
    public void verifyNoDomain()
    {
        //sendDomain=false only supported on platforms 4.12 and later
        if (NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.12")) < 0) return;
        session.setMethod("GET");
        String uri = "/auth?sendDomain=false";
        session.setURI(uri);
        try
        {
            HttpConnection connection = session.connect();
            connection.checkStatus(200);
            xmlResponse = XParser.make(connection.getInputStream()).parse();
            verify("authInfo".equals(xmlResponse.name()));
            verify(xmlResponse.elems("domain").length==0, "Response should not have included domain when sendDomain=false");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
    }



    /**
     * verifyXml must run before verifyFailure because it sets the read-only flag that
     * verifyFailure reads. verifyFailure sits outside the try, so an exception it throws is not
     * turned into the exit message.
     */
    public void test() throws NPSDKTestException
    {
        try
        {
            verifySc();
            verifyXml();
            verifyNonDefault();
            verifyNoDomain();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            exitTestWithMessage("ERROR: Failed to pass auth servlet test ("+t.getMessage()+
              "), can not determine default credentials status!");
        }

        verifyFailure();
    }
}
