/*
 * Keeps string key-value pairs in a Properties object backed by a file in a "zenlelix_storage"
 * folder on external storage, inside a subfolder named after the app's package. The constructor
 * loads the file once; readValue answers from memory, while writeProperties and cleanValue change
 * memory and then store the whole set back. Mount state is checked only once, at creation, and
 * when it was not mounted the constructor and the public methods just log.
 */
package com.zenlelix.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 存贮到SD卡中的数据
 */
public class SDStorage {
	private Properties prop;
	private File file;
	/**
	 * Set while fields are initialized, before the constructor body runs, so the constructor can
	 * rely on it; a card mounted later is not noticed by this instance.
	 */
	private boolean sdCardExist=ifSDCardExist();
	public SDStorage(String filename,Context context){
		//如果存在存储卡，则关联配置
		if(sdCardExist){
			String packageName = context.getPackageName(); 
			prop = new Properties();  
			File f = new File(Environment.getExternalStorageDirectory(), "zenlelix_storage");//从存储卡中获取xindong_storage文件夹，如果不存在就创建
	        File pk = new File(f, packageName);//从xindong_storage文件夹中获取当前应用的文件夹，如果不存在就创建 
			// If a plain file already holds the folder's name, it is deleted so the folder can be
			// made in its place.
			if(!f.exists()) f.mkdir();
			else if (f.isFile()) {
				f.delete();
				 f.mkdir();
			}
			if(!pk.exists()) pk.mkdir();
			else if (pk.isFile()) {
				pk.delete();
				pk.mkdir();
			}
			file=new File(pk,filename);//从pk中获取具体文件
			InputStream is = null;
			try {
				// A missing file is not an error: prop stays empty and the first write creates the
				// file.
				if (file.exists()) {
								is = new BufferedInputStream(new FileInputStream(file));  
								prop.load(is);//将SD卡中的数据载入到prop中
							 }  
			} catch (Throwable e) {
				e.printStackTrace();  
			}  finally{
						try {  
							if (is != null) {  
								is.close();  
							}  
						} catch (IOException e) {  
							e.printStackTrace();  
						} 
				}
		}else{
			Log.v("error------->","SDcard isn't exist");
		}
	}
	//判断sd卡是否存在
	 private boolean ifSDCardExist(){
		    // Only MEDIA_MOUNTED counts, so a read-only mount is treated as no card.
		    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		 }
	 //将数据写入sd卡
	 public void writeProperties(String parameterName,String parameterValue){  
		  //如果存在存储卡，则关联配置
			if(sdCardExist){
				 OutputStream os = null;  
				 try {  
				  // Every write stores the whole prop again, to a temporary file that then
				  // replaces the file, so a failed update leaves the stored file as it was.
				  prop.setProperty(parameterName, parameterValue);  
				  File tmp = new File(file.getPath() + ".tmp");
				  os = new FileOutputStream(tmp);  
				  prop.store(os, "Update '" + parameterName + "' value");  
				  os.close();
				  tmp.renameTo(file);
				 } catch (Throwable e) {  
				  e.printStackTrace();  
				 } finally{  
					 if (os != null) {  
						 try {  
							 os.close();  
						 } catch (IOException e) {  
							 e.printStackTrace();  
						 }  
					 }  
				 }
			}else{
				Log.v("writeProperties------>","error");
			}
		
		  }
	
	//读取数据
	public String readValue(String filedName) {
		//如果存在存储卡，则读取配置
		if(sdCardExist){
			  // Serves the copy loaded at construction, so later changes to the file by other
			  // instances go unseen; an unknown key gives null.
			  return prop.getProperty(filedName);
		}else{
			Log.v("readValue------>","error");
			return null;
		}
		 }
	//删除一条数据
	public void cleanValue(String filedName) {
		OutputStream os = null;
		 //如果存在存储卡，则删除配置
		if(sdCardExist){
			try {  
			   // Rewrites the whole file even when the key was absent, through a temporary file.
			   prop.remove(filedName);  
			   File tmp = new File(file.getPath() + ".tmp");
			   os = new FileOutputStream(tmp);  
			   prop.store(os, "Delete " +filedName);  
			   os.close();
			   tmp.renameTo(file);
			  } catch (Throwable e) {  
			   e.printStackTrace();  
			  } finally{  
				  if (os != null) {  
					  try {  
						  os.close();  
					  } catch (IOException e) {  
						  e.printStackTrace();  
					  }  
				  }  
			  }
		}else{
			Log.v("cleanValue----->","error");
		}
	}
}
