/*
 * Runs as a standalone program that authenticates an agent against the server using its install
 * password, then downloads the server's wallet and two trust certificates. main reads the password
 * and builds a GetWallet, and the constructor does all the work. init reads a properties file
 * named by a system property and fills the URL, path and proxy fields. secureAgentWithOMS then
 * performs a two-step init and auth handshake and stores the derived agent key. Only when it
 * returns 0 are the three files downloaded, and the outcome kept in secureRet becomes the process
 * exit code.
 */
package oracle.sysman.eml.sec.emd;

import HTTPClient.URI;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.eml.sec.util.Obfuscate;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.eml.sec.util.StrPair;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

// handle agent authorization with server for obtaining server's wallet and
// local trust cert.
// this program is designed to run as an external program (vs. in java VM).
public class GetWallet implements SecConstants {
    /**
     * Set to true by init when the system property debug equals true, ignoring case; the
     * constructor then logs the resolved URLs and paths.
     */
    public static boolean DEBUG = false;

    /**
     * Exit status is 0 on success, 2 when the server rejects the password and 1 otherwise; it
     * stays 1 until the handshake returns, and any exception resets it to 1, including a failed
     * download after a successful handshake.
     */
    private int secureRet = 1;
    String walletURL = null;
    String downloadURL = null;
    String dest = null;
    String agentHost = null;
    String agentPort = null;
    String agentIPW = null;
    String agentKey = null;
    String walletDestination = null;
    String localTrustCert = null;
    String internetTrustCert = null;
    /**
     * Proxy settings taken from the properties and passed to every request and download.
     */
    HTTPProxyUtil m_proxyInfo = null;
    public static final Category m_log = Category.getInstance("sec.GetWallet");

    public GetWallet(String pwd) {
        try {
            init(pwd);
            if (DEBUG) {
                m_log.info("walletURL=" + walletURL);
                m_log.info("downloadURL=" + downloadURL);
                m_log.info("walletDestination=" + walletDestination);
                m_log.info("localTrustCert=" + localTrustCert);
                m_log.info("internetTrustCert=" + internetTrustCert);
                m_log.info("agentHost=" + agentHost);
            }
            // init must have run first, since the handshake uses walletURL, agentIPW and
            // walletDestination.
            secureRet = secureAgentWithOMS(walletURL);
            // we are authorized, download stuff from repository
            if (secureRet == 0) {
                // Files come from downloadURL, which ends in the agent host name; the wallet keeps
                // its name inside walletDestination, while the two certificates go to the exact
                // paths named in the properties.
                OMSConnect.downloadFile(downloadURL + "/ewallet.p12",
                        walletDestination + "/ewallet.p12", m_proxyInfo);
                OMSConnect.downloadFile(downloadURL + "/b64LocalCertificate.txt",
                        localTrustCert, m_proxyInfo);

                OMSConnect.downloadFile(downloadURL + "/b64InternetCertificate.txt",
                        internetTrustCert, m_proxyInfo);

            }
        } catch (Exception e) {
            // Any failure in init, the handshake or a download lands here, so the caller only sees
            // status 1 and this logged message.
            secureRet = 1;
            m_log.error("caught Exception" + e.toString());
        }
    }

    void init(String pwd) throws Exception {
        //get DEBUG  from cmd line
        String str = (String) System.getProperties().get("debug");
        if (str != null && str.equalsIgnoreCase("true"))
            DEBUG = true;

            // The raw password is kept; the handshake hashes it once and the wallet URL uses a
            // double hash.
            agentIPW = pwd;
        // The propertiesFile system property must name a readable file; when it is absent, new
        // File(null) throws a NullPointerException, which the constructor turns into status 1.
        String curPropFile = (String) System.getProperties().get(
                "propertiesFile");
        File propsf = new File(curPropFile);
        Properties props = new Properties();
        FileInputStream propsFis = new FileInputStream(propsf);
        try {
            props.load(propsFis);
        } finally {
            propsFis.close();
        }

        // here we initialize EMD_URL
        // EMD_URL comes from properties file
        str = (String) props.get("EMD_URL");
        // EMD_URL must be present and absolute; its host and port identify this agent to the
        // server.
        URI omsAgentEMD_URL = new URI(str.trim());

        String scheme = omsAgentEMD_URL.getScheme();

        agentHost = omsAgentEMD_URL.getHost();
        agentPort = Integer.toString(omsAgentEMD_URL.getPort());

        if (omsAgentEMD_URL.getPort() == -1) {
            if (scheme.equalsIgnoreCase("http"))
                agentPort = "80";
            else if (scheme.equalsIgnoreCase("https"))
                agentPort = "443";
        }
        str = (String) props.get("emdWalletSrcUrl");
        URI srcUrlPath = new URI(str.trim());
        scheme = srcUrlPath.getScheme();

        String srcHost = srcUrlPath.getHost();
        str = Integer.toString(srcUrlPath.getPort());
        if (srcUrlPath.getPort() == -1) {
            if (scheme.equalsIgnoreCase("http"))
                str = "80";
            else if (scheme.equalsIgnoreCase("https"))
                str = "443";
        }

        downloadURL = scheme + "://" + srcHost + ":" + str
                + "/em/wallets/agent." + agentHost;

        // GET SOURCE URL
        str = (String) props.get("emdWalletSrcUrl");

        URI srcUrl = new URI(str.trim());

        scheme = srcUrl.getScheme();

        srcHost = srcUrl.getHost();
        str = Integer.toString(srcUrl.getPort());
        if (srcUrl.getPort() == -1) {
            if (scheme.equalsIgnoreCase("http"))
                str = "80";
            else if (scheme.equalsIgnoreCase("https"))
                str = "443";
        }

        // The same source URL is reduced to scheme, host, port and /em/, which is the base for the
        // handshake requests.
        walletURL = scheme + "://" + srcHost + ":" + str + "/em/";

        // double MD5 hash of the agent install password
        String md5HashAgentPwd = SecUtil.getMD5Str(SecUtil
                .getMD5Str(agentIPW));

        // The double MD5 hash goes into the wallet URL, while the handshake itself uses the single
        // hash computed in secureAgentWithOMS.
        walletURL = SecUtil.constructWalletURL(walletURL, agentHost, agentPort,
                md5HashAgentPwd);

        // destination of wallet and trust certs
        walletDestination = (String) props.get("emdWalletDest");

        // A trailing file name is stripped so the field holds a directory. ewallet.p12 is 11
        // characters, so removing 12 also drops the separator: /a/wallet/ewallet.p12 becomes
        // /a/wallet. The property must be present, or endsWith throws.
        if (walletDestination.endsWith("ewallet.p12")) {
            walletDestination = walletDestination.substring(0,
                    walletDestination.length() - 12);
        }
        localTrustCert = (String) props.get("emdRootCertLoc");

        internetTrustCert = (String) props.get("internetCertLoc");

        m_proxyInfo = SecUtil.getProxyInfo(props);

    }

    // return int code for the authentication result.
    // throw exception if anything goes wrong.
    private int secureAgentWithOMS(String url) throws Exception {

        String authurl = null;
        String initResponse = null;
        String authResponse = null;
        int authStat = 1;

        // The same seed is sent in both requests and is also an input, with the init response and
        // MD5IPW, to the agent key, so it is generated only once here.
        String szAgentSeed = generateAgentSeed();
        String MD5IPW = SecUtil.getMD5Str(agentIPW);

        m_log.debug("secureAgentWithOMS: szAgent seed = " + szAgentSeed);
        m_log.debug("secureAgentWithOMS: MD5IPW computed");
        // STEP1: Request OMS for INIT parameter with agent seed passed
        if (szAgentSeed != null && !szAgentSeed.equals("")) {
            // An empty seed skips this request, which leaves initResponse null so the method
            // throws below.
            authurl = constructURL(url, szAgentSeed, "init", "");
            m_log.debug("secureAgentWithOMS: init URL = " + authurl);
            initResponse = OMSConnect.requestServer(authurl, m_proxyInfo);
        }

        if (initResponse != null && !initResponse.equals("")
                && MD5IPW != null) {
            //STEP2: Request OMS for authentication with init response
            // compute agentAuth <agentAuth> =
            // MD5(<MD5IPW>+<InitResponse>)
            String agentAuth = SecUtil.getMD5Str(MD5IPW + initResponse);
            // agentAuth = MD5(MD5IPW + initResponse) is computed from the server's init reply and
            // the hashed password; the auth request repeats the seed.
            authurl = constructURL(url, szAgentSeed, "auth",
                    agentAuth);
            m_log.debug("secureAgentWithOMS: auth URL = " + authurl);
            // send request to OMS with authentication info
            authResponse = OMSConnect.requestServer(authurl, m_proxyInfo);
            if (authResponse != null) { // got some response
                // Only the exact body AUTHOK counts as success; because getInputStr drops line
                // breaks, a body of AUTHOK followed by a newline still matches.
                if (authResponse.equals("AUTHOK")) {
                    // Status 0 is returned only if the key is also generated and stored; either
                    // failure throws instead.
                    authStat = 0; // authentication success
                    // we now generate agent key
                    agentKey = Verifier.generateAgtKey(szAgentSeed,
                            initResponse, MD5IPW);
                    m_log.debug("secureAgentWithOMS: Agent key generated");
                    if (agentKey != null) {
                        if (!storeAgentKey(agentKey)) {
                            throw new Exception("Failed to store Agent Key");
                        }
                        m_log.debug("storing agent key succeeded.");
                    } else {
                        throw new Exception("secureAgentWithOMS: null agent key");
                    }
                } else if (authResponse.equals("AUTHERROR")) {
                    // Agent password is not valid
                    authStat = 2;
                    m_log.error("Invalid Agent Install Password.");
                } else {
                    // Any other body is logged as it stands and gives status 1.
                    authStat = 1;
                    m_log.error(authResponse);
                }
            } else {// null response
                throw new Exception("secureAgentWithOMS: null response from "
                        + authurl);
            }
        } else {
            // Reached when the seed was empty, the init response was null or empty, or the
            // password hash was null.
            throw new Exception("No OMS response from agent handshake.");
        }

        return authStat;
    }

    // return status of wallet download, config file setup, and agent
    // secure result
    public int errorStatus() {
        return secureRet;
    }

    // main method - the entry of this external program.
    public static void main(String[] args) throws Exception {
        SecUtil.initLogging();
        String pwd = null;

        // Only -pwd is accepted as the first argument; a second argument is taken as the password,
        // otherwise it is read at a prompt.
        if (args != null && args.length > 0 && args[0].equalsIgnoreCase("-pwd")) {
            if (args.length > 1) {
                pwd = args[1];
            } else {
                pwd = SecUtil.passwdRead("Enter password");
            }
            GetWallet gw = new GetWallet(pwd);
            // The exit code is the constructor's status: 0, 1 or 2.
            System.exit(gw.errorStatus());
        } else {
            m_log.error("GetWallet: invalid args");
            System.exit(1);
        }
    }

    ////////////// private methods/////////
    private String generateAgentSeed() {
        String szSeed = null;
        szSeed = Verifier.generateSeedStr();
        // A null seed becomes empty, which makes secureAgentWithOMS skip the init request and
        // throw.
        if (szSeed == null)
            szSeed = "";
        m_log.debug("generateAgentSeed:agent seed =" + szSeed);
        return szSeed;
    }

    // store obfuscated agent key to repoconn.ora under wallet directory
    private boolean storeAgentKey(final String agentKey) throws Exception {
        boolean bStoreResult = false;

        String walletLoc = walletDestination;

        if (walletLoc != null) {
            bStoreResult = Obfuscate.storeObfuscatedKey(walletLoc
                    + "/repoconn.ora", agentKey);
        } else {
            // Returning false here makes secureAgentWithOMS throw, which ends with status 1.
            m_log.error("storeAgentKey: no key store location.");
        }
        return bStoreResult;

    }

    /**
      * Construct an HttpUrl based upon the
      * parameters passed.
      * @param szURL
      * @param szAgentSeed
      * @param szReqStatus
      * @param szAuth
    */
    private String constructURL(String szURL, String szAgentSeed,
            String szReqStatus, String szAuth) {
        ArrayList<StrPair> params = null;
        params = new ArrayList<StrPair>();
        params.add(new StrPair("agentseed", szAgentSeed));
        params.add(new StrPair("reqstatus", szReqStatus));
        // agentAuth is added only for the auth step: init gives url&agentseed=S&reqstatus=init,
        // and auth appends &agentAuth=A.
        if (szReqStatus.equals("auth")) {
            params.add(new StrPair("agentAuth", szAuth));
        }
        return OMSConnect.constructPropURL(szURL, params);
    }
}
