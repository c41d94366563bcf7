package com.fentenia.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Adjuster image size and output the file to assigned image path
 */
public class ImageAdjuster {
	/**
	 * Output size in pixels, 80 by 80 unless set; convert stretches the source to exactly this
	 * size and does not keep its aspect ratio.
	 */
	private int _width = 80, _height = 80;
	private String _srcPath;
	private String _targetName;
	
	public ImageAdjuster(String imgFilePath) {
		_srcPath = imgFilePath;
	}
	
	public String getSourceName() {
		return _srcPath;
	}
	
	public void setWidth(int width) {
		_width = width;
	}
	
	public void setHeight(int height) {
		_height = height;
	}

	public int getWidth() {
		return _width;
	}
	
	public int getHeight() {
		return _height;
	}
	
	public void setTargetName(String name){
		_targetName = name;
	}
	
	// convert method
	public void convert(){
		File file = new File(_srcPath);
		try {
			// read source image file
			Image src = ImageIO.read(file);
			// initial a buffered image
			BufferedImage img = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
			// draw source image on buffered image
			img.getGraphics().drawImage(src, 0, 0, _width, _height, null);
			// initial stream for output file
			FileOutputStream out = new FileOutputStream(_targetName);
			// output the image file with jpg format
			ImageIO.write(img, "jpeg", out);
			out.close();
		} catch (IOException e) {
			// Read and write failures end here, so convert returns normally and callers cannot
			// tell whether the target file was written.
			e.printStackTrace();
		}
	}
}
