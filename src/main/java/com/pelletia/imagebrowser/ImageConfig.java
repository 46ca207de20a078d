package com.pelletia.imagebrowser;

/**
 * Static crop settings: setConfig writes them and the crop intent reads them.
 */
public class ImageConfig
{
	public static int widthCrop = 200;//裁剪后图片的宽度
	public static int heightCrop = 200;//裁剪后图片的高度
	
	public static int ratioX = 1;//裁剪框宽高比(宽)
	public static int ratioY = 1;//裁剪框宽高比(高)
}
