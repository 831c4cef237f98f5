/*
 * Builds a tree of xmlNode objects from an XML string with Android's pull parser and lets callers
 * search it by element or attribute name. parse makes a synthetic "root" node and hands it to the
 * recursive parseNode, which adds one child per start tag, grouped by local name, and returns at
 * the enclosing end tag. xmlNode searches the tree depth-first, and dump logs it.
 */
package com.av3715.player.structures;

import android.util.Xml;

import com.av3715.player.bookplayer.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class xmlParser {
	
	
 
	/**
	 * Attaches each element at this level to container and returns on the first END_TAG at this
	 * level, which is the container's own closing tag.
	 */
	private void parseNode(XmlPullParser parser, xmlNode container,int depth) throws XmlPullParserException, IOException {
		
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {

			String eltName = null;
			switch (eventType) {
 			case XmlPullParser.START_TAG:
 				 eltName = parser.getName();

				xmlNode onenode=new xmlNode(eltName);
				
 				// Because namespace processing is off, "ns:item" is stored as "item".
 				if (eltName.indexOf(':')>0) onenode.name=onenode.name.substring(onenode.name.indexOf(':')+1);
 				
				for(int i=0;i<parser.getAttributeCount();i++)
				{
					onenode.attributes.put(parser.getAttributeName(i),parser.getAttributeValue(i));
				}
 
 				// Only text right after the start tag is kept: in <a>x<b/>y</a> the text is "x"
 				// and "y" is dropped; the extra next() moves past the text.
 				if (parser.next()==XmlPullParser.TEXT)
 				{
 					onenode.text=parser.getText();
 					parser.next();
 				}
 				
 				parseNode(parser,onenode,depth+1);
				// Siblings with the same name share one vector in document order.
				if (container.nodes.containsKey(onenode.name)==false)
				{
					
					Vector<xmlNode> newnode=new Vector<xmlNode>();
					
					newnode.add(onenode);
					container.nodes.put(onenode.name,newnode);
				}else
					container.nodes.get(onenode.name).add(onenode);
 
				break;
			case XmlPullParser.END_TAG:
  				return;
 			}

			// After a child's recursive call returns, the parser is on that child's END_TAG, so
			// this moves to the next sibling event.
			eventType = parser.next();
		}

	}

	public xmlNode parse(String xml)  throws XmlPullParserException, IOException
	{
		xmlNode n=new xmlNode("root");
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(xml));
		
		// The document element becomes the root's only child, and the loop ends at END_DOCUMENT.
		parseNode(parser,n,0);
		
		return n;
	}
	
	public void dump(xmlNode node)
	{
		Logger.e("xmlParser","dump node");
		dump(node,0);
	}
	private void dump(xmlNode node,int indent)
	{
		String ident="";
		for(int i=0;i<indent;i++)ident+="\t";
		Logger.e("xmlParser",ident+(node==null?"NULL":node.name)+((node!=null&&node.text!=null)?("="+node.text):""));
		if (node==null) return;
		
		for (Map.Entry<String, String> e:node.attributes.entrySet())
		{
			Logger.e("xmlParser",ident+e.getKey()+"="+e.getValue());
		}
		
		for (Map.Entry<String, Vector<xmlNode>> n:node.nodes.entrySet())
		for(int i=0;i<n.getValue().size();i++)
		{
			dump(n.getValue().get(i),indent+1);
		}
	}
	
 public class xmlNode  {

	 	
		public xmlNode(String name)
		{
			this.name=name;
		}
		public xmlNode(String name,String text)
		{
			this.name=name;
			this.text=text;
		}
  		
 		public xmlNode findNode(String nodeName)
 		{
 			Vector<xmlNode> result=findNodes(nodeName);
 			if (result!=null&&result.size()>0) return result.get(0);
 			return null;
 		}
 		
 		/**
 		 * Returns this node alone if it matches, else a direct child's whole same-name group, else
 		 * the first depth-first match in HashMap order, else null.
 		 */
 		public Vector<xmlNode>  findNodes(String nodeName)
 		{
 			if (name.equals(nodeName)) 
 			{
 				Vector<xmlNode> result =new Vector<xmlNode>();
 				result.add(this);
 				return result;
 			}
 			if (nodes.containsKey(nodeName)) return nodes.get(nodeName);
 			for (Map.Entry<String, Vector<xmlNode>> n:nodes.entrySet())
 				for(int i=0;i<n.getValue().size();i++)
 				{
 					Vector<xmlNode> found=n.getValue().get(i).findNodes(nodeName);
 					if (found!=null) return found;
 				}
 			return null;
 		}
 		 
		/**
		 * Checks own name, then attributes, then children; a child that matches by name but has
		 * null text yields null, so the search goes on.
		 */
		public String getValue(String nodeName)
		{
			if (name.equals(nodeName)) 
 			{
				return text; 
 			}
 			if (attributes.containsKey(nodeName)) return attributes.get(nodeName);
 			for (Map.Entry<String, Vector<xmlNode>> n:nodes.entrySet())
 				for(int i=0;i<n.getValue().size();i++)
 				{
 					String value=n.getValue().get(i).getValue(nodeName);
 					if (value!=null) return value;
 				}
 			
			
			return null; 
		}
		
		public String name=null;
		public String text=null;
		
		public HashMap<String,Vector<xmlNode>> nodes = new HashMap<String,Vector<xmlNode>>();
		public HashMap<String,String> attributes = new HashMap<String, String>();
	}
}
