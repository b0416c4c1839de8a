/*
 * Reads a text file from the app's assets into one string, mainly for JSON. If an IOException
 * occurs, whatever was read before the failure is returned, which is an empty string if opening
 * the file failed.
 */
package com.bratero.radar.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取assets目录下json文件的工具类
 */
public class JsonDataUtil {
    //获取asset目录下文件转化成json字符串
    public String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            //获取assets资源管理器，通过管理器打开文件并读取
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                // readLine drops the line terminators, so lines are joined with no separator. That
                // is harmless for JSON but merges words in other text.
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
