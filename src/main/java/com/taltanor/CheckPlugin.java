/*
 * Reports facts about the running app's own package so a caller can compare them with expected
 * values: whether a debugger is attached, the debuggable flag, the APK's size and modification
 * time, the installer package and the signing certificate. Most checks have a direct form and a
 * reflection form. The reflection form looks up the same framework method by name and invokes it,
 * and it catches every exception and answers false. The get methods return the current raw values
 * that the checks compare against. All state is the Context passed to the constructor.
 */
package com.taltanor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Method;

public class CheckPlugin {
	/**
	 * Stored without a null check. A null context makes the unguarded methods throw, while the
	 * try-wrapped checks return false.
	 */
	private Context _context;

    public CheckPlugin(Context context)
    {
    	_context = context;
    }
    
    public boolean checkDebuggerConnected()
    {   	
        return android.os.Debug.isDebuggerConnected();
    }
    
    public boolean checkDebuggerConnectedReflection()
    {
    	try
    	{
	     	// The method is static, so invoke is given a null receiver. Any lookup, access or
	     	// unboxing failure falls through to false.
	     	Method debuggerDetector = android.os.Debug.class.getMethod("isDebuggerConnected");
	    	return (Boolean) debuggerDetector.invoke(null);
    	}
    	catch (Exception e) {}
    	
    	return false;
    }
    
    public boolean checkDebuggable()
    {	
	    // This is a bit test, so any other flags set in the word do not affect the result.
	    if( (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0)
	    {
	  		return true;
	    }
	    
	    return false;
    }
    
    public boolean checkDebuggableReflection()
    {
    	try
    	{
    		Method appInfo = Context.class.getMethod("getApplicationInfo");
    		// getApplicationInfo takes no arguments, so it is looked up with an empty parameter
    		// list and invoked on the stored context.
    		if( (((ApplicationInfo)appInfo.invoke(_context)).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    			return true;
    	}
    	catch (Exception e) {}
    	
    	return false;
    }
    
    public boolean checkFileLength(long len)
    {
    	try
    	{
	  	  // The package code path is the installed APK, and its length is in bytes, or 0 if the
	  	  // file is missing. The check passes for any size up to len + 30: for len 1000, sizes 0
	  	  // through 1030 pass and 1031 fails.
	  	  Long l = new File(_context.getPackageCodePath()).length();
	  	  if (l != null && l <= (len + 30))
	  	  {
	  		  return true;
	  	  }
    	}
        catch (Exception e) {}
  	  	return false;
    }
    
    public boolean checkFileLengthReflection(long len)
    {
    	try
    	{
     		File apkFile = new File(_context.getPackageCodePath());
	 		Method length = File.class.getMethod("length");
	 		Long l = (Long) length.invoke(apkFile);
	 		if (l != null && l <= (len + 30))
	  	  	  {
	  	  		  return true;
	  	  	  }
    	}
        catch (Exception e) {}
 		
 		return false;
    }
    
    public long getFileLength()
    {
  	  // This has no try block, so a missing file simply reports 0.
  	  Long l = new File(_context.getPackageCodePath()).length();
  	  return l;
    }
    
    public boolean checkLastModified(long lm)
    {
    	try
    	{
		  	  // lastModified is in epoch milliseconds, so the 600000 tolerance is ten minutes. For
		  	  // lm = 1,000,000, any time up to 1,600,000 passes, including every earlier time.
		  	  Long date = new File(_context.getPackageCodePath()).lastModified();
		  	  if (date != null && date <= (lm + 600000))
		  	  {
		  		  return true;
		  	  }
    	}
        catch (Exception e) {}
  	  	return false;
    }
    
    public boolean checkLastModifiedReflection(long lm)
    {
    	try
    	{
	     	File apkFile = new File(_context.getPackageCodePath());
	     	Method last = File.class.getMethod("lastModified");
		  	  Long date = (Long) last.invoke(apkFile);
		  	  if (date != null && date <= (lm + 600000))
		  	  {
		  		  return true;
		  	  }
    	}
        catch (Exception e) {}
  	  	return false;
    }
    
    public long getLastModified()
    {
  	  long l = new File(_context.getPackageCodePath()).lastModified();
  	  return l;
    }
    
    public boolean checkInstallerPackageName(String ip)
    {
    	try
    	{
	    	// This is a substring match, so an empty ip accepts any non-null installer. A null
	    	// installer always fails.
	    	String installer = _context.getPackageManager().getInstallerPackageName(_context.getPackageName());
			if(installer != null && installer.contains(ip))
			{
				return true;
			}
    	}
	    catch (Exception e) {}
    	
    	return false;
    }
    
    public boolean checkInstallerPackageNameReflection(String ip)
    {
    	try
    	{
	    	Method inspn = PackageManager.class.getMethod("getInstallerPackageName", String.class);
	    	String installer = (String) inspn.invoke(_context.getPackageManager(), _context.getPackageName());
			
			if(installer != null && installer.contains(ip))
			{
				return true;
			}
    	}
	    catch (Exception e) {}
    	
    	return false;
    }
    
    public String getInstallerPackageName()
    {
    	// Not guarded, so this returns whatever the package manager reports, including null.
    	return _context.getPackageManager().getInstallerPackageName(_context.getPackageName());
    }
    
    public boolean checkPMInfoSignature(int signature)
    {
    	try
    	{
	    	PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
	  	  	// Only the first certificate's hashCode is compared. An empty signatures array throws
	  	  	// inside the try block and yields false.
	  	  	if (packageInfo.signatures[0].hashCode() == signature)
	  	  		return true;
    	} catch(Exception e) {}
    	
		return false;
    }
    
    public boolean checkPMInfoSignatureReflection(int signature)
    {
    	try
    	{
     		Method inspn = PackageManager.class.getMethod("getPackageInfo", String.class, int.class);
     		PackageInfo packageInfo = (PackageInfo) inspn.invoke(_context.getPackageManager(), _context.getPackageName(), PackageManager.GET_SIGNATURES);
	  	  	if (packageInfo.signatures[0].hashCode() == signature)
	  	  		return true;
    	} catch(Exception e) {}
    	
		return false;
    }
    
    public int getPMInfoSignature()
    {
		try
		{
	    	PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
	  	  	return packageInfo.signatures[0].hashCode();
		} catch(Exception e) {}
				
		// -1 is returned for any failed lookup.
		return -1;
    }
    
    public boolean checkPMCheckSignature(String signer)
    {
    	try
    	{
	    	// signer is a second package name, and both packages' certificates are compared.
	    	// Anything other than an exact SIGNATURE_MATCH, such as an unknown package, gives
	    	// false.
	    	if (_context.getPackageManager().checkSignatures(_context.getPackageName(), signer) == PackageManager.SIGNATURE_MATCH)
	    		return true;
    	}
    	catch(Exception e) {}
    	
    	return false;
    }
    
	public boolean checkPMCheckSignatureReflection(String signer)
    {
    	try
    	{
	    	Method check = PackageManager.class.getMethod("checkSignatures", String.class, String.class);
	    	int match = (Integer) check.invoke(_context.getPackageManager(), _context.getPackageName(), signer);
	    	if ( match == PackageManager.SIGNATURE_MATCH)
	    		return true;
    	}
    	catch(Exception e) {}
    	
    	return false;
    }
    
    public String getPMCheckSignature()
    {
		try
		{
	    	PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
	  	  	// This is the text form of the first certificate. An empty string is returned when the
	  	  	// lookup fails.
	  	  	return packageInfo.signatures[0].toCharsString();
		} catch(Exception e) {}
		
		return "";
    }
}
