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
		login.execute("http://login.example/mysoft/login.jsp?softid=3");	
		}catch(Exception e){
			login.execute("http:login.example:8080/mysoft/login.jsp?softid=3");			
		}
			
	}
}
