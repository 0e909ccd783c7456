package uty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fields of one HTML form, in the order they are added, and the URL they go to.
 */
public class FormEntity 
{
	private List<NameValuePair> nvps=new ArrayList<NameValuePair>();
	private String url=null;
	public FormEntity() 
	{
	}
	public FormEntity(TreeMap<String,String> campi) 
	{
		// Seeded with the hidden fields of a form, name to value.
		for ( Map.Entry<String,String> campo : campi.entrySet() )
			addnvps(campo.getKey(), campo.getValue());
	}
	public void addnvps(String name,String value) 
	{
		nvps.add(new BasicNameValuePair(name, value));
	}
	public void addallnvps(List<NameValuePair> innvps) 
	{
		nvps.addAll(innvps);
	}
	public void clearnvps() 
	{
		nvps.clear();
	}
	public List<NameValuePair> getNvps() 
	{
		return nvps;
	}
	/**
	 * The pairs as an application/x-www-form-urlencoded UTF-8 body.
	 */
	public HttpEntity generaentity() 
	{
		return new UrlEncodedFormEntity(nvps, Consts.UTF_8);
	}
	public String getUrl() 
	{
		return url;
	}
	public void setUrl(String inurl) 
	{
		url=inurl;
	}
}
