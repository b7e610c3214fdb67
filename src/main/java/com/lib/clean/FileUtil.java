/*
 * Static helpers that move text and bytes between assets, the app's files directory and arbitrary
 * paths. CleanManager uses copyAsset to place an asset in the files directory and readText to read
 * the unpacked data back. Each helper catches I/O errors itself and prints the stack trace, so a
 * failure shows only as false, empty text or null, or not at all for the void methods.
 */
package com.lib.clean;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {

	/***
	 * 向指定文件写入文字
	 * @param path 要写入的文件
	 * @param text 要写入的内容
	 * @return false when the text could not be written
	 */
	public static boolean writeText(String path,String text){
		File file=new File(path);
		File parent=file.getParentFile();
		// mkdirs creates every missing directory; a name with no directory part has no parent.
		if(parent!=null && !parent.exists()){
			parent.mkdirs();
		}
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedWriter writer=null;
		try {
			// FileWriter replaces any existing content instead of appending, using the default
			// charset.
			writer=new BufferedWriter(new FileWriter(path));
			writer.write(text);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Only failures while opening, writing or flushing give false; a failure in close is
			// ignored and still returns true.
			return false;
		}finally{
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e1) {
					
				}
			}
		}
		return true;
	}
	
	/**
	 * 将Asset中的文件复制到应用的files目录
	 * @param context 上下文
	 * @param name 文件名
	 */
	public static void copyAsset(Context context,String name){
		InputStream in=null;
		FileOutputStream output=null;
		try {
			in = context.getAssets().open(name);
			// The copy keeps the asset's name in the files directory, which is the path
			// CleanManager reads next, and it replaces any earlier copy.
			output = new FileOutputStream(context.getFilesDir() + "/" + name);

			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while (true) {
				int count = in.read(buffer);
				if (count == -1) {
					break;
				}
				output.write(buffer, 0, count);

			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(in!=null)
				in.close();
				if(output!=null)
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/***
	 * 读取Asset中的文件
	 * @param context 上下文
	 * @param name 文件名
	 * @return 内容
	 */
	public static String readAssetText(Context context,String name){
		StringBuilder builder=new StringBuilder();
		AssetManager assetManager=context.getAssets();
		BufferedReader bf=null;
		try {
			bf = new BufferedReader(new InputStreamReader(  
					assetManager.open(name)));  
			String line; 
			// Each line gets a "\n", so "\r\n" endings become "\n" and a last line without a
			// terminator gains one.
			while ((line = bf.readLine()) != null) {
				builder.append(line+"\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(bf!=null)
				bf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}
	
	/***
	 * 读取指定文件的内容
	 * @param file 指定文件
	 * @return 内容
	 */
	public static String readText(File file){
		StringBuilder builder=new StringBuilder();
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(  
					new FileInputStream(file)));  
			try {
				String line; 
				// Same newline handling as readAssetText; a missing file gives an empty string,
				// and a read error returns the text read so far.
				while ((line = bf.readLine()) != null) {
					builder.append(line+"\n");
				}
			} finally {
				bf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
	
	/***
	 * 读取Asset中的文件内容
	 * @param context 上下文
	 * @param name 文件名
	 * @return 字节数组
	 */
	public static byte[] readAssetBytes(Context context,String name){
		InputStream in;
		byte[] buf=new byte[100];
		// Stays null when the asset cannot be opened or read.
		byte[] result=null;
		try {
			in = context.getAssets().open(name);
			ByteArrayOutputStream output=new ByteArrayOutputStream();
			while(true){
				int count=in.read(buf,0,buf.length);
				if(count<=0){
					break;
				}else{
					output.write(buf, 0, count);
				}
			}
			result=output.toByteArray();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		return result;
	}
	
	/***
	 * 向指定文件写入字节
	 * @param path 指定文件
	 * @param data 字节数组
	 */
	public static void writeBytes(String path,byte[] data){
		
		InputStream is = new ByteArrayInputStream(data);  
		
        try {  
            // Existing content is replaced, and parent directories are not created, so a missing
            // directory prints a FileNotFoundException and writes nothing.
            FileOutputStream fos = new FileOutputStream(new File(path));  
            try {
                fos.write(data);  
            } finally {
                fos.close();  
            }
            is.close();  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  

	
	}
}
