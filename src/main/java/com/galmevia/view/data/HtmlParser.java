/*
 * Extracts plain text from HTML by keeping only span elements and collecting their text. Returns
 * null if parsing throws.
 */
package com.galmevia.view.data;

import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.TextExtractingVisitor;

public class HtmlParser {  
	  
    public static String html2Str(String inputString) {  
        String textStr = "";  
  
        try {  
        	Parser parser = Parser.createParser(inputString, "utf-8");
        	NodeList nodeList = parser.parse(new TagNameFilter("span"));
        	System.out.println("sdfvsgvsbf:"+nodeList.toHtml());
        	// The matched spans are reparsed as a new document so the visitor walks only their
        	// nodes.
        	parser = new Parser(nodeList.toHtml());
        	TextExtractingVisitor visitor = new TextExtractingVisitor();
        	parser.visitAllNodesWith(visitor);
            textStr = visitor.getExtractedText(); 
        } catch (Exception e) {
            return null;
        }  
        return textStr;  
    }  
  
}
