/*
 * Holds the outcome of a login lookup. Do starts a LoginTask that fills login_host, the three
 * paths and logined in the background. IsLogin and the URL getters reflect the server only after
 * that task has finished.
 */
package alarm.stock;

public class Login  {

	public boolean 	logined = false;
	private Update  m_update;
	public String		name;
	public String		reg_url;
	public String		apk_url;
	public String		ver_url;
	public String 		login_host;
	public String GetRegURL()
	{
		return login_host+reg_url;
	}
	public String GetVerURL()
	{
		return login_host+ver_url;
	}
	public String GetApkURL()
	{
		return login_host+apk_url;
	}	
	public Login(Update update)
	{
		m_update = update;
	}
	public boolean IsLogin()
	{
		return logined;
	}
	public void Do()
	{
		LoginTask login = new LoginTask();
		login.Setpara(m_update,this);	
		try{
		// The task tries the second address when the first cannot be reached
		login.execute(Constants.url_login, Constants.url_login2);
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
}
