package com.melmelor.file;

/**
 * One entry of a folder listing.
 */
public class ListItemInf {
	public String items;		//名称
	public String paths;		//完整路径
	public String sizes;		//大小，文件夹为空
	/**
	 * Written by the cell's check box and counted by FileService.
	 */
	public boolean cCheck;		//是否选中
}
