/*
 * Lazily created singleton that keeps categories in memory and maps between a code and a name by
 * linear search. When nothing matches, it returns the default name "其他" or the default code
 * "more".
 */
package com.jalrito.push;

import java.util.ArrayList;

public class CategoryManager {

	private ArrayList<CategoryData> mList = new ArrayList<CategoryData>();
	
	private static CategoryManager instance;
	
	public static CategoryManager getInstance(){
		if(instance == null){
			instance = new CategoryManager();
		}
		return instance;
	}
	
	public void addCategory(CategoryData data){
		mList.add(data);
	}
	
	/**
	 * Returns the backing list itself, so changes made by callers affect every later lookup.
	 */
	public ArrayList<CategoryData> getCategoryList(){
		return mList;
	}
	
	public String getCategoryName(String code){
		String cName = "其他";
		
		CategoryData temp;
		for(int i = 0;i<mList.size();i++){
			temp = mList.get(i);
			// The match ignores case and stops at the first hit, so with duplicate codes the entry
			// added earliest wins.
			if(temp.categoryCode.equalsIgnoreCase(code)){
				cName = temp.categoryName;
				break;
			}
		}
		return cName;
	}
	
	public String getCategoryCode(String categoryName){
		String categoryCode = "more";
		
		CategoryData temp;
		for(int i = 0;i<mList.size();i++){
			temp = mList.get(i);
			if(temp.categoryName.equalsIgnoreCase(categoryName)){
				categoryCode = temp.categoryCode;
				break;
			}
		}
		return categoryCode;
	}
}
