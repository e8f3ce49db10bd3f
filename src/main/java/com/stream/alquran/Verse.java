/*
 * One verse of a Chapter, holding empty name, Arabic text, translation and audio strings and an
 * empty word list until they are filled in.
 */
package com.stream.alquran;

import java.util.ArrayList;
import java.util.List;

final class Verse {
	final Chapter owner;
	String name;
	String arabic;
	String translation;
	String audio;
	List words;
	
	private Verse(Chapter paramChapter) {
		owner = paramChapter;
		name = "";
		arabic = "";
		translation = "";
		audio = "";
		words = new ArrayList();
	}

	Verse(Chapter paramChapter, byte paramByte) {
		this(paramChapter);
	}
}
