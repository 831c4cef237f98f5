package com.av3715.player.structures;

import java.io.Serializable;
import java.util.Vector;

public class doResponse implements Serializable {
public String id;				//идентификатор взрослой книги	
public String label;	// короткое имя или авторы книг в папке
public Vector<QUESTION> items;		// книги
public boolean isbooks;          // режим ответа файл книги или просто текст в id
public boolean istextrequest;    // результат в id это просто html текст
public boolean disablenumbering; // запрет вывода нумерации книг слева
 


public doResponse(String id,String label,Vector<QUESTION> items,boolean isbooks,boolean istextrequest,boolean disablenumbering	)	
{
	this.id=id;
	this.label=label;
	this.items=items;
	this.isbooks=isbooks;
	this.istextrequest=istextrequest;
	this.disablenumbering=disablenumbering;
}
/**
 * Same as the six-argument constructor with numbering left on (disablenumbering is false).
 */
public doResponse(String id,String label,Vector<QUESTION> items,boolean isbooks,boolean istextrequest)	
{
	this.id=id;
	this.label=label;
	this.items=items;
	this.isbooks=isbooks;
	this.istextrequest=istextrequest;
	this.disablenumbering=false;
}


/**
 * Returns the ids in the same order as items. It throws if items or any item is null.
 */
public Vector<String> getItemsIds()
{
    Vector<String> result= new Vector<String>(items.size());
	
	for(int i=0;i<items.size();i++)
		result.add(i,items.get(i).id);
	return result;
} 

}
