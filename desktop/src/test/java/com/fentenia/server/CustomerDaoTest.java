package com.fentenia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentenia.data.Customer;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.Holiday;
import com.fentenia.data.WorkTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules the SLA job and the MSP sub-customer setup rest on; no database involved.
 */
public class CustomerDaoTest {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static Date at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(UTC);
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTime();
	}

	private static WorkTime officeHours() {
		WorkTime wt = new WorkTime();
		wt.resetWorkTime(); // Monday to Friday 9:00-18:00
		return wt;
	}

	@Test
	public void workMinutesSkipWeekendAndHoliday() {
		// Friday 2024-03-01 17:00 to Tuesday 2024-03-05 10:00, Monday a holiday:
		// 60 minutes on Friday, none on the weekend or Monday, 60 on Tuesday.
		Holiday monday = new Holiday();
		monday.setDate(at(2024, 3, 4, 0, 0));
		List<Holiday> holidays = new ArrayList<Holiday>();
		holidays.add(monday);
		assertEquals(120, CustomerDao.workMinutes(officeHours(), holidays, UTC, at(2024, 3, 1, 17, 0), at(2024, 3, 5, 10, 0)));
	}

	@Test
	public void workMinutesWithinOneDayClipToPeriod() {
		// 07:00-12:30 on a Wednesday counts 9:00-12:30 only.
		assertEquals(210, CustomerDao.workMinutes(officeHours(), null, UTC, at(2024, 3, 6, 7, 0), at(2024, 3, 6, 12, 30)));
	}

	@Test
	public void repeatingHolidayMatchesEveryYearOthersOnlyTheirOwn() {
		Holiday h = new Holiday();
		h.setDate(at(2020, 12, 25, 0, 0));
		assertFalse(CustomerDao.inHoliday(h, at(2024, 12, 25, 10, 0), UTC));
		h.setRepeat(true);
		assertTrue(CustomerDao.inHoliday(h, at(2024, 12, 25, 10, 0), UTC));
	}

	@Test
	public void inWorkTimeFollowsWeekdayAndPeriod() {
		assertTrue(CustomerDao.inWorkTime(officeHours(), at(2024, 3, 6, 9, 0), UTC));
		assertFalse(CustomerDao.inWorkTime(officeHours(), at(2024, 3, 6, 18, 1), UTC));
		assertFalse(CustomerDao.inWorkTime(officeHours(), at(2024, 3, 9, 10, 0), UTC)); // Saturday
	}

	private static Customer customer(long id, long superId, boolean isSuper) {
		Customer c = new Customer();
		c.setId(id);
		c.setSuperCustomerID(superId);
		c.setSuper(isSuper);
		return c;
	}

	@Test
	public void subCustomerRules() {
		Customer msp = customer(10, -1, true);
		assertTrue(CustomerDao.checkSubCustomer(msp, customer(11, -1, false)));
		assertTrue(CustomerDao.checkSubCustomer(msp, customer(12, 10, false)));
		assertFalse("itself", CustomerDao.checkSubCustomer(msp, customer(10, -1, true)));
		assertFalse("another super customer", CustomerDao.checkSubCustomer(msp, customer(13, -1, true)));
		assertFalse("owned by another", CustomerDao.checkSubCustomer(msp, customer(14, 20, false)));
		assertFalse("default customer", CustomerDao.checkSubCustomer(msp, customer(0, -1, false)));
		assertFalse("missing", CustomerDao.checkSubCustomer(msp, null));
	}

	@Test
	public void everyGeneralNotificationHasAnEnglishTextWithItsLink() {
		// Mail senders read notifications.get("en") (or the request language) without a null check.
		for (int kind = 0; kind < 3; kind++) {
			Map<String, EmailNotification> map = CustomerDao.defaultGeneralNotifications(kind);
			for (String lang : new String[] {"en", "zh", "fr", "de", "es", "ja"}) {
				assertTrue(map.get(lang).getSubject().length() > 0);
				assertTrue(map.get(lang).getContent().contains("$url"));
			}
		}
	}
}
