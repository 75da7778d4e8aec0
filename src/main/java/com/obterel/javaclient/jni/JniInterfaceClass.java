package com.obterel.javaclient.jni;

import alvodor.CTools;
import alvodor.ImgScrKBPanel;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;

/**
 * Bridges the native keyboard-hook library to AWT. Loading and hook registration are static; key
 * processing is per instance and targets hookComponent.
 */
public class JniInterfaceClass
{
    // Hook event flag
    public static final int Hook_Event_Flag = 0xA5000000;
    /**
     * Covers the same top byte that Hook_Event_Flag sets, so masking an event's modifiers with it
     * isolates that flag byte.
     */
    public static final int Hook_Event_Mask = 0xFF000000;
    
    // 把本地封装库放到这个类中
    private static String libraryBaseName = "iKVMLib";
    private static String libraryFileName = "iKVMLib_V1.0";
    /**
     * True only after both System.load and registerHook succeeded; closeLibrary calls
     * unregisterHook only in that case.
     */
    private static boolean libraryLoaded = false;

    // JNI生成的C头文件中声明的导出函数
    public native static void registerHook();
    public native static void unregisterHook();

    private Component hookComponent;

    public native void setCatchSystemKey( boolean bCatch );
    public native void setKeyLed( boolean capsLock, boolean numLock, boolean scrollLock );
    public native int setKeyHook(boolean bHook);

    //======================================================================
    public static boolean initLibrary(String jarPath) 
    {
        // Cleared first so that any failure below leaves it false and the method returns false.
        libraryLoaded = false;
        
        try 
        {
            /*
             * Construct the actual paths to be used for loading the libraries. This 
             * must match the case used for the filenames in the JAR file.
             */  
            String jarLibraryName =  System.mapLibraryName(libraryBaseName);
            // The file on disk uses the versioned name while the JAR entry uses the base name,
            // e.g. on Linux "libiKVMLib_V1.0.so" is extracted from "jni/libiKVMLib.so".
            String libraryFileToLoad = System.mapLibraryName(libraryFileName);
            
            /* The libraries to be bundled with the application, stored in
             * the JAR file, are expected to be in a subdirectory named 
             * "jni". This is wherever the jni libraries are to be 
             * bundled inside the JAR.
             */
            String configFilePath = CTools.getConfigFilePath();
            String libraryFileToLoadpath = configFilePath + libraryFileToLoad; 
            File file = new File(libraryFileToLoadpath);
            // An existing readable file is reused as is, so a different library in the JAR is not
            // picked up until this file is gone or libraryFileName changes.
            if(file.exists() && file.canRead()) {
            	// The file already exists, so we don't need to re-extract
            }
            else {
                // Entry path is relative to the JAR root, with no leading slash.
                String inJARPath = "jni/" + jarLibraryName;
                CTools.extractFileFromJAR(jarPath, inJARPath, libraryFileToLoadpath);
            }
            
            // Load the library
            System.load(libraryFileToLoadpath);
            
            // 注册过程调用
            registerHook();
            
            // 加载成功
            libraryLoaded = true;
        } 
        catch (UnsatisfiedLinkError e) {
            // Failures are only printed; callers learn of them through the false return value.
            System.out.println(e);
        } 
        catch (Exception e) {
                System.out.println(e);
        }
        
        return libraryLoaded;
    }
    
    public static boolean initLibrary2(Class  theClass) 
    {
        libraryLoaded = false;
        
        try 
        {
            /* Construct the actual paths to be used for loading the libraries. This 
             * must match the case used for the filenames in the JAR file.
             */  
            String jarLibraryName =  System.mapLibraryName(libraryBaseName);
            String libraryFileToLoad = System.mapLibraryName(libraryFileName);
            
            String configFilePath = CTools.getConfigFilePath();
            String libraryFileToLoadpath = configFilePath + libraryFileToLoad;
            File file = new File(libraryFileToLoadpath);
            if(file.exists() && file.canRead()) {
            	// The file already exists, so we don't need to re-extract
            }
            else { // Copy from jar where the file is stored and extract it
                // The leading slash makes Class.getResource resolve from the classpath root
                // instead of from theClass's package.
                String inJARPath = "/jni/" + jarLibraryName;
                URL url = theClass.getResource(inJARPath); 
                CTools.extractFileFromJAR2(url, libraryFileToLoadpath);
            }
            
            // Load the library
            System.load(libraryFileToLoadpath);
            
            // 注册过程调用
            registerHook();
            
            // 加载成功
            libraryLoaded = true;
        } 
        catch (UnsatisfiedLinkError e) {
            System.out.println(e);
        } 
        catch (Exception e) {
                System.out.println(e);
        }
        
        return libraryLoaded;
    }
    
    
    /**
     * Can be called more than once or after a failed load; the hook is unregistered only while
     * libraryLoaded is true.
     */
    public static void closeLibrary()
    {
        if(libraryLoaded)  {
            unregisterHook();
        }
        libraryLoaded = false;
    }

    public void setHookComponent(Component c)  {
        hookComponent = c;
    }
    
    /**
     * Remaps a few key codes, tags the modifiers with Hook_Event_Flag and dispatches synchronously
     * to hookComponent.
     */
    public void processKey(int iKeyCode, boolean bPress, int iExtModifier, int iKeyLocation) 
    {
        int iAct = KeyEvent.KEY_RELEASED;
        if(bPress)  iAct = KeyEvent.KEY_PRESSED;
        
        /* 只有键码524才使用位置判定左右 */
        if( iKeyCode == KeyEvent.VK_WINDOWS ) {
        	 // Only code 524 depends on location; any other location leaves it unchanged.
        	 if( iKeyLocation == KeyEvent.KEY_LOCATION_LEFT ) {
        		 iKeyCode = ImgScrKBPanel.LWINDOWS_KEYCODE;
        	 }
        	 else if( iKeyLocation == KeyEvent.KEY_LOCATION_RIGHT  ) {
        		 iKeyCode = ImgScrKBPanel.RWINDOWS_KEYCODE;
        	 }
        }
        else if( iKeyCode == 292 ) {
        	iKeyCode = ImgScrKBPanel.JAPANESE_VK_BACK_SLASH;
        }
        else if( iKeyCode == 293 ) {
        	iKeyCode = ImgScrKBPanel.JAPANESE_KEYCODE;
        }
        else if( iKeyCode == 262 ) {
            iKeyCode  = ImgScrKBPanel.KOREAN_VK_KANA;
            // Forced to a press whatever bPress says; the matching release is synthesized after
            // dispatch.
            iAct = KeyEvent.KEY_PRESSED;         // 虚拟键只接收按下事件
        }
        else if( iKeyCode == 263 ) {
            // Keeps its code but is likewise always sent as a press followed by a synthesized
            // release.
            iAct = KeyEvent.KEY_PRESSED;
        }
        
        // With no component set the key is dropped; KeyEvent does not accept a null source.
        if(hookComponent == null)   {
            return;
        }
        /* KEY EVENT will keep Hook Event Flag */
        int iExtMod = iExtModifier | Hook_Event_Flag;
        KeyEvent keyEvent = new KeyEvent(hookComponent, 
        		                             iAct, 
        		                             System.currentTimeMillis(), 
        		                             iExtMod, 
        		                             iKeyCode, 
        		                             '\0', 
        		                             iKeyLocation
        		                             );
        hookComponent.dispatchEvent(keyEvent);
        
        /* 注意：下面用虚拟键值 ! */
        if( iKeyCode == ImgScrKBPanel.KOREAN_VK_KANA || iKeyCode == 263 ) {
            // The code has already been remapped here, so 262 arrives as 18194; both it and 263
            // get a release with the same modifiers right after the press.
            keyEvent = new KeyEvent(hookComponent, 
                                         KeyEvent.KEY_RELEASED,
                                         System.currentTimeMillis(), 
                                         iExtMod | Hook_Event_Flag, 
                                         iKeyCode, 
                                         '\0', 
                                         iKeyLocation ); 

            hookComponent.dispatchEvent(keyEvent);
        }
    }
    
}
