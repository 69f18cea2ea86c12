/*
 * Maps list positions to fast-scroll sections where every entry in names is its own section,
 * labelled by the matching entry in sectionKeys. sectionKeys must have at least names.length
 * entries, or the constructor throws. Lookups compare strings with a primary-strength collator for
 * the default locale.
 */
package com.pribevan.scanner;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

public class AlphabetSectionIndexer implements SectionIndexer {
	protected String[] names;
	protected String[] sectionKeys;
	private SparseIntArray positionCache;
	private int sectionCount;
	private String[] sections;
private Collator collator;

	public AlphabetSectionIndexer(String[] names, String[] sectionKeys) {

		this.names = names;
		this.sectionKeys = sectionKeys;

		sectionCount = names.length;
		sections = new String[sectionCount];
		for (int i = 0; i < sectionCount; i++) {
			sections[i] = this.sectionKeys[i].toString();
			
		}

		positionCache = new SparseIntArray(sectionCount);
		collator = Collator.getInstance();
collator.setStrength(Collator.PRIMARY);
		
	}

	protected int compareKeys(String s1, String s2) {
		// At primary strength, only base-letter differences count, so keys that differ just in
		// case or accents compare as 0.
		return collator.compare(s1, s2);
	}

	@Override
	public int getPositionForSection(int section) {
		return section;
	}

	// This does a sequential scan of the array everytime that is slow...
	@Override
	public int getSectionForPosition(int position) {
		// Returns the index of the first key that matches names[position] under compareKeys, or 0
		// when none match. For example, names ["a","b"] with keys ["A","B"] gives section 1 for
		// position 1.
		String item = names[position];
		for (int i = 0; i < sectionCount; i++) {
			String S = sectionKeys[i];
			System.out.println("~~~~"+"sectionforpon val is."+item+", "+S);
			if (compareKeys(item, S) == 0) {
				return i;
			}
		}

		return 0;
	}

	@Override
	public Object[] getSections() {

		return sections;
	}
}
