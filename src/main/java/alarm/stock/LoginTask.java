/*
 * Fetches a small XML descriptor in the background, trying each address in order. The first one
 * that parses and names itself "stockalarm" supplies its host, port and three paths, which are
 * written into the shared Login, and logined is set. XMLContentLogin collects the text of the
 * name, reg, apk and ver elements during the SAX parse. Afterwards onPostExecute, on the UI
 * thread, calls StockTime.GetTime. If login worked and Update asks for it, it then passes the apk
 * and version paths to Update and starts its check.
 */
package alarm.stock;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class LoginTask extends AsyncTask<String, Integer, String>
{
	private String name;
	private String reg_url;
	private String apk_url;
	private String ver_url;
	private Update m_update;
	private Login m_login;
	/**
	 * Must be called before execute, since doInBackground and onPostExecute dereference both
	 * fields.
	 */
	public void Setpara(Update update,Login login)
	{
		this.m_update = update;
		this.m_login = login;
	}

	@Override
	// doInBackground方法内部执行后台任务,不可在此方法内修改UI
	protected String doInBackground(String... urlVer) {

		URL url = null;
		try {
			url = new URL(urlVer[0]);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// A malformed address leaves url null. The exception from openStream is then caught below,
		// so that address is skipped like an unreachable one.
		try (InputStream in = url.openStream()) {
			InputSource inStream = new InputSource(in);
			inStream.setEncoding("UTF-8");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			XMLContentLogin handler = new XMLContentLogin();
			saxParser.parse(inStream, handler);
			name = handler.getName();
			// A reachable server whose descriptor has another name, or no name element, returns
			// failed here without trying the remaining addresses.
			if(!name.equals("stockalarm"))
			{
				return "failed";
			}
			// Builds host[:port]/ with no scheme. getPort gives -1 when no port is written, so
			// host a.b with port 8080 yields a.b:8080/ and plain a.b yields a.b/.
			m_login.login_host = url.getHost();
			int port = url.getPort();
			if(port != -1)
			{
				m_login.login_host = m_login.login_host + ":" +Integer.toString(port);
			}
			m_login.login_host = m_login.login_host + "/" ;
			m_login.reg_url =  handler.getRegUrl();
			m_login.apk_url =  handler.getApkUrl();
			m_login.ver_url =  handler.getVerUrl();	
			m_login.logined = true;
			return "OK";
		} catch (Exception e) {		
			e.printStackTrace();
			// Unreachable or unreadable: try the next address, if any
			if (urlVer.length > 1) return doInBackground(Arrays.copyOfRange(urlVer, 1, urlVer.length));
		}
		// Reached when the last address fails. With two addresses, the first failure recurses with
		// a one-element array, and a failure there ends here.
		return "failed";
	}

		
	@Override
	protected void onCancelled() {
		super.onCancelled();
	} 

	//onPostExecute方法用于在执行完后台任务后更新UI,显示结果 
	@Override
	protected void onPostExecute(String result) {	
		StockTime.GetTime();
		if( m_login.logined && m_update.IsRequestUpdate())
		{
			m_update.SetUrl(m_login.apk_url,m_login.ver_url);
			m_update.check();
		}
	} 
	
    class XMLContentLogin    extends    DefaultHandler
{
    
    private String preTag;
    private String name;
    private String ver;
    private String reg;
    private String apk;
    public String getVerUrl()
    {
    	return ver;
    }
    public String getName()
    {
    	return name;
    }    
    public String getRegUrl()
    {
    	return reg;
    }    
 
    public String getApkUrl()
    {
    	return apk;
    } 
    
    // 不加载外部实体
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument()    throws    SAXException    
    {
        // Starting from empty strings rather than null keeps getName safe to compare even when an
        // element is absent.
        name = new    String();
        ver = new    String();
      reg = new    String();
      apk = new    String();
    }

    @Override
    public void characters(char[] ch,    int    start,    int    length)    throws    SAXException 
    {
        String    data=    new String(ch,    start,    length);
        if ("ver".equals(preTag))
          ver = data;  
       if ("name".equals(preTag))
          name = data;  
       if ("reg".equals(preTag)) 
          reg = data;
       if ("apk".equals(preTag)) 
          apk = data; 
       
    }
    @Override
    public void    startElement(String    uri,    String    localName,    String    qName,  Attributes    attributes)    throws    SAXException
    {
        preTag=localName;
    }

    @Override
    public void    endElement(String    uri,    String    localName,    String    qName)    throws    SAXException
    {
        // Clearing the tag stops whitespace between elements from replacing a stored value.
        preTag=null;
    }
}
	
	
	
}
