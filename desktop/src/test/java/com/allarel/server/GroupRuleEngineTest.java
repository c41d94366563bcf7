package com.allarel.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allarel.inventory.Computer;
import com.allarel.inventory.WindowsOS;
import com.allarel.web.common.GroupRule;
import com.fentenia.server.ObjectXMLConvertor;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Group-rule matching of GroupRuleEngine (the part that needs no database: name, domain and
 * operating system), with rules read back the way GroupRuleDao stores them (XStream XML).
 */
public class GroupRuleEngineTest {

	private static Computer computer() {
		Computer computer = new Computer();
		computer.setName("PC-01");
		computer.setDomain("corp.example.local");
		WindowsOS os = new WindowsOS();
		os.setName("Microsoft Windows 10 Pro");
		computer.setOperatingSystem(os);
		return computer;
	}

	private static boolean matches(int property, int comparator, String value) throws Exception {
		GroupRule rule = new GroupRule();
		rule.setName("rule");
		rule.setGroup("group");
		rule.setProperty(property);
		rule.setComparator(comparator);
		rule.setValue(value);
		// stored in group_rule_t.rule_c and read back by GroupRuleDao
		rule = (GroupRule) ObjectXMLConvertor.getInstance().fromXML(ObjectXMLConvertor.getInstance().toXML(rule));

		Method match = GroupRuleEngine.class.getDeclaredMethod("match", GroupRule.class, Computer.class);
		match.setAccessible(true);
		return (Boolean) match.invoke(new GroupRuleEngine(), rule, computer());
	}

	@Test
	public void equalsComparatorComparesTheWholeNameIgnoringCase() throws Exception {
		assertTrue(matches(0, 0, "pc-01"));
		assertFalse(matches(0, 0, "PC"));
	}

	@Test
	public void containsComparatorFindsThePartIgnoringCase() throws Exception {
		assertTrue(matches(1, 1, "EXAMPLE"));
		assertFalse(matches(1, 1, "other"));
	}

	@Test
	public void operatingSystemRuleUsesTheOsName() throws Exception {
		assertTrue(matches(4, 0, "microsoft windows 10 pro"));
	}

	@Test
	public void unknownPropertyOrComparatorNeverMatches() throws Exception {
		assertFalse(matches(9, 0, "PC-01"));
		assertFalse(matches(0, 7, "PC-01"));
	}
}
