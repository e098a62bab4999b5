/*
 * Represents a scanned attendee record on top of Attendee. It adds scan and sync bookkeeping, a
 * list of tote bags and three tag lists: qualifiers, surveys and documents. Some values are packed
 * into caret-delimited strings: setInOutStats writes a scan status record into the note and
 * getInOutStat reads it back slot by slot using the SCAN_STAT_POS indexes, while tote bags
 * round-trip through getToteBagsForDb and setToteBags. The add, modify and remove methods edit the
 * tag lists in place, matching by tag id or Tag equality, and the removeAll methods swap in new
 * lists. Display helpers build names and summary text from the inherited base view fields.
 */
package com.dranetra.entities;

import com.dranetra.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Lead extends Attendee implements Cloneable {

    /**
     * Used as the logger name by isContainPattern.
     */
    private static final String TAG = "Lead";

    /**
     * Values for the in/out slot of the status record; setInOutStats accepts any string, so
     * nothing here limits the slot to these.
     */
    public static final String IN_OUT_STATUS_IN = "IN";
    public static final String IN_OUT_STATUS_OUT = "OUT";
    public static final String IN_OUT_STATUS_IN_OVERRIDE = "IN OVR";
    public static final String IN_OUT_STATUS_DENIED = "DENIED";

    public static final String SYNC_STATUS_SYNCED = "SYNCED";
    public static final String SYNC_STATUS_UNSYNCED = "UNSYNCED";

    public static final String TEMP_CHECK_PASSED = "PASSED";
    public static final String TEMP_CHECK_FAILED = "FAILED";
    public static final String TEMP_CHECK_OVERDUE = "OVERDUE";
    public static final String TEMP_CHECK_NA = "N/A";

    /**
     * Indexes of the slots in the status record held in note, in the order setInOutStats writes
     * them. They are not final, so getInOutStat compares pos against whatever values they hold
     * when it runs.
     */
    public static int SCAN_STAT_POS_SYNC_STATUS = 0;
    public static int SCAN_STAT_POS_IN_OUT_STATUS = 1;
    public static int SCAN_STAT_POS_ROOM_NAME = 2;
    public static int SCAN_STAT_POS_SESSION_NAME = 3;
    public static int SCAN_STAT_POS_CURRENT_CAPACITY = 4;
    public static int SCAN_STAT_POS_API_RESPONSE_TIME = 5;
    public static int SCAN_STAT_POS_TEMP_CHECK_STATUS = 6;

    /**
     * Stays -1 until a scan time is set; ScanTimeComparator orders leads on this value.
     */
    private long scanTimeStamp = -1L;

	/**
	 * Entries are trimmed and never blank, because every append goes through addToteBag; duplicate
	 * names are kept.
	 */
	private List<String> toteBags = new ArrayList<String>();

	private List<Tag> qualifiers = new ArrayList<Tag>();

    private List<Tag> surveys = new ArrayList<Tag>();

    private List<Tag> documents = new ArrayList<Tag>();

    /**
     * Stays -1 until set.
     */
    private long lastModified = -1L;

    private boolean modified;

    /**
     * Stays -1 until set.
     */
    private int count = -1;

    private long syncDate = 0L;

    /**
     * Starts empty and can never become null, because setNote ignores null; getInOutStat and
     * isContainPattern rely on that.
     */
    private String note = "";

    public Lead(String scanCode, List<Field> baseFields, List<Field> extendedFields) {
        super(scanCode, baseFields, extendedFields);
    }

    public Lead(String scanCode, Map<String, String> fields, List<Field> baseFields, List<Field> extendedFields) {
        super(scanCode, fields, baseFields, extendedFields);
    }

    public long getScanTimeStamp() {
        return scanTimeStamp;
    }

    public void setScanTimeStamp(long scanTimeStamp) {
        this.scanTimeStamp = scanTimeStamp;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        if (note != null) {
            this.note = note;
        }
    }

    public String getInOutStat(int pos) {
        // The format string builds the regex \^, so the caret is matched as a literal character
        // rather than as an anchor. String.split drops trailing empty parts, so a record whose
        // last slot is empty yields six parts and that slot reads as "". An empty note splits into
        // one empty part.
        String[] splitter = note.split(String.format("\\%c", '^'));

        // Example: with note "SYNCED^IN^Hall A^Keynote^12^340^PASSED", pos 2 returns "Hall A". A
        // pos outside 0 to 6, or one beyond the parts present, returns "".
        if (pos == SCAN_STAT_POS_SYNC_STATUS) {
            if (splitter.length > SCAN_STAT_POS_SYNC_STATUS) return splitter[SCAN_STAT_POS_SYNC_STATUS];
        } else if (pos == SCAN_STAT_POS_IN_OUT_STATUS) {
            if (splitter.length > SCAN_STAT_POS_IN_OUT_STATUS) return splitter[SCAN_STAT_POS_IN_OUT_STATUS];
        } else if (pos == SCAN_STAT_POS_ROOM_NAME) {
            if (splitter.length > SCAN_STAT_POS_ROOM_NAME) return splitter[SCAN_STAT_POS_ROOM_NAME];
        } else if (pos == SCAN_STAT_POS_SESSION_NAME) {
            if (splitter.length > SCAN_STAT_POS_SESSION_NAME) return splitter[SCAN_STAT_POS_SESSION_NAME];
        } else if (pos == SCAN_STAT_POS_CURRENT_CAPACITY) {
            if (splitter.length > SCAN_STAT_POS_CURRENT_CAPACITY) return splitter[SCAN_STAT_POS_CURRENT_CAPACITY];
        } else  if (pos == SCAN_STAT_POS_API_RESPONSE_TIME) {
            if (splitter.length > SCAN_STAT_POS_API_RESPONSE_TIME) return splitter[SCAN_STAT_POS_API_RESPONSE_TIME];
        } else if (pos == SCAN_STAT_POS_TEMP_CHECK_STATUS && splitter.length > SCAN_STAT_POS_TEMP_CHECK_STATUS) {
            return splitter[SCAN_STAT_POS_TEMP_CHECK_STATUS];
        }

        return "";
    }

    public void setInOutStats(String syncStatus, String inOutStat, String roomName,
                              String sessionName, int currentCapacity, long apiResponseTime,
                              String tempCheckStatus) {
        // Replaces the whole note, including any free text it held. Numbers are appended in
        // decimal and null strings become "null". A value that contains a caret shifts every later
        // slot when the record is read back.
        note = syncStatus + "^" + inOutStat + "^" + roomName + "^" + sessionName + "^"
                + currentCapacity + "^" + apiResponseTime + "^" + tempCheckStatus;
    }

    public String getScanCodeDeDuped() {
        String scanCode = getScanCode();
        // Cuts at the first underscore, so "A123_2" gives "A123". The check index > 0 means a code
        // with no underscore, or one that starts with one, is returned whole.
        int index = scanCode.indexOf('_');
        if (index > 0) {
            return scanCode.substring(0, index);
        } else {
            return scanCode;
        }
    }

    public String getToteBagsForDb() {
        StringBuilder toteBag = new StringBuilder();

        for (String bag : toteBags) {
            // Every bag gets a trailing caret, so two bags give "red^blue^" and none gives "".
            // setToteBags parses this form.
            toteBag.append(bag).append('^');
        }

        return toteBag.toString();
    }

    public String getToteBagsForUi() {
        StringBuilder toteBag = new StringBuilder();

        for (String bag : toteBags) {
            toteBag.append(bag).append(", ");
        }

        // Drops the final ", " separator: a single bag "red" builds "red, " and returns "red". The
        // length check covers the empty list, and addToteBag keeps empty names out.
        return toteBag.length()>2?toteBag.substring(0, toteBag.length() - 2):"";
    }

    public void addToteBag(String toteBag) {
        // Rejects null and blank names and trims the rest; it does not check for duplicates.
        if (toteBag != null && !"".equals(toteBag.trim())) {
            toteBags.add(toteBag.trim());
        }
    }

    public void setToteBags(String toteBags) {
        // StringTokenizer skips empty tokens, so the trailing caret from getToteBagsForDb adds no
        // entry. Bags are appended to the current list, so parsing the same string twice doubles
        // every entry.
        StringTokenizer st = new StringTokenizer(toteBags, "^");

        while (st.hasMoreTokens()) {
            addToteBag(st.nextToken().replace("^", ""));
        }
    }

	public void setQualifiers(List<Tag> qualifiers) {
		// Keeps the caller's list object, so later changes made through either reference are
		// shared.
		this.qualifiers = qualifiers;
	}

	/**
	 * Returns qualifiers list.
	 */
	public List<Tag> getQualifiers() {
		return qualifiers;
	}

    public List<Tag> getNotExportedQualifiers() {
        List<Tag> notSaved = new ArrayList<Tag>();

        for (Tag tag : this.qualifiers) {
            // A server id of -1 marks a tag not yet known to the server. The returned list is new,
            // but it holds the same Tag objects.
            if (tag.getServerId() == -1) {
                notSaved.add(tag);
            }
        }

        return notSaved;
    }

	/**
	 * Adds qualifiers tag
	 *
	 * @param tag tag for add
	 */
	public void addQualifier(Tag tag) {
		// Tags of any other type are ignored. Duplicates are judged by Tag.equals, while the
		// lookup and removal below match by getId.
		if (tag.getTagType().equals(TagType.QUALIFIER) && !qualifiers.contains(tag)) {
			qualifiers.add(tag);
		}
	}

	/**
	 * Checks qualifiers tag by id.
	 *
	 * @param id id for checked
	 */
	public boolean isQualifierChecked(long id) {
		if (getQualifierFromLeadById(id) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Removes qualifiers tag by id.
	 *
	 * @param id id for checked
	 */
	public void removeQualifier(long id) {
		// When no tag has this id, the lookup returns null and remove finds nothing to drop.
		Tag qualifier = getQualifierFromLeadById(id);
		qualifiers.remove(qualifier);
	}

	/**
	 * Removes all qualifier from Lead
	 */
	public void removeAllQualifiers() {
		// Replaces the list instead of clearing it, so a list obtained earlier from getQualifiers
		// keeps its tags.
		qualifiers = new ArrayList<>();
	}

	/**
	 * Linear search that returns the first tag with the id, or null when there is none.
	 */
	private Tag getQualifierFromLeadById(long id) {
		if (qualifiers != null) {
			for (Tag tag : qualifiers) {
				if (tag.getId() == id) {
					return tag;
				}
			}
		}

		return null;
	}

    public void setDocuments(List<Tag> documents) {
        this.documents = documents;
    }

    /**
     * Returns documents list.
     */
    public List<Tag> getDocuments() {
        return documents;
    }

    /**
     * Adds document tag
     *
     * @param tag tag for add
     */
    public void addDocument(Tag tag) {
        // Applies the same type filter and equality rule as addQualifier, here for DOCUMENT tags.
        if (tag.getTagType().equals(TagType.DOCUMENT) && !documents.contains(tag)) {
            documents.add(tag);
        }
    }

    /**
     * Checks document tag by id.
     *
     * @param id id for checked
     */
    public boolean isDocumentChecked(long id) {
        if (getDocumentFromLeadById(id) != null) {
            return true;
        }

        return false;
    }

    /**
     * Removes document tag by id.
     *
     * @param id id for checked
     */
    public void removeDocument(long id) {
        // When no document has this id, nothing is removed.
        Tag document = getDocumentFromLeadById(id);
        documents.remove(document);
    }

    private Tag getDocumentFromLeadById(long id) {
        if (documents != null) {
            for (Tag tag : documents) {
                if (tag.getId() == id) {
                    return tag;
                }
            }
        }

        return null;
    }

    public void setSurveys(List<Tag> surveys) {
		this.surveys = surveys;
	}

    /**
     * @return lead's surveys
     */
	public List<Tag> getSurveys() {
		return surveys;
	}

    public List<Tag> getNotExportedSurveys() {
        List<Tag> notSaved = new ArrayList<Tag>();

        for (Tag tag : this.surveys) {
            // Uses the same rule as getNotExportedQualifiers: a server id of -1 means not yet
            // exported.
            if (tag.getServerId() == -1) {
                notSaved.add(tag);
            }
        }

        return notSaved;
    }

	/**
	 * Adds survey
	 *
	 * @param tag within replies
	 */
	public void addSurvey(Tag tag) {
		// Only single-choice and multi-choice survey tags are accepted; any other type is ignored.
		if (tag.getTagType().equals(TagType.SURVEY_SINGLE) || tag.getTagType().equals(TagType.SURVEY_MULTI)) {
		    boolean surveyExists = false;

            for (Tag surveyModel : surveys) {
                if (surveyModel.getId() == tag.getId()) {
                    surveyExists = true;
                    // Merges the replies into the stored survey with the same id. Replies selected
                    // in tag become selected along with their comment, but replies left unselected
                    // in tag keep their stored state, so this method can only add selections;
                    // modifySurvey can also clear them.
                    for (TagValue replyModel : tag.getValues()) {
                        if (replyModel.isSelected()) {
                            surveyModel.selectTagValue(replyModel.getId(), replyModel.getComment());
                        }
                    }
                }
			}

			if (!surveyExists) {
				// A survey not yet held is stored through Tag.clone rather than as the caller's
				// object.
				surveys.add(Tag.clone(tag));
			}
		}
	}

	/**
	 * Adds or modifies survey when user changes answers
	 *
	 * @param tag within updated(?) replies
	 */
	public boolean modifySurvey(Tag tag) {
        // Becomes true when any reply's selection flips, or when a new survey with at least one
        // selected reply is added.
        boolean isSurveyModified = false;

		if (tag.getTagType().equals(TagType.SURVEY_SINGLE) || tag.getTagType().equals(TagType.SURVEY_MULTI)) {
		    boolean surveyExists = false;

            Iterator<Tag> sIterator = surveys.iterator();
            while (sIterator.hasNext()) {
                Tag curSurvey = sIterator.next();
                if (curSurvey.getId() == tag.getId()) {
                    surveyExists = true;

                    //check all replies in the modifyable survey and dynamically change things
                    for (TagValue modSurvey : tag.getValues()) {
                        TagValue surveyCopy = null;

                        // If several stored replies share an id, the last match wins.
                        for (TagValue curSurvCopy : curSurvey.getValues()) {
                            if (modSurvey.getId() == curSurvCopy.getId()) {
                                surveyCopy = curSurvCopy;
                            }
                        }

                        //the selection state of an existing survey option has changed
                        if (surveyCopy != null && surveyCopy.isSelected() != modSurvey.isSelected()) {
                            if (modSurvey.isSelected()) {
                                curSurvey.selectTagValue(modSurvey.getId(), modSurvey.getComment());
                            } else {
                                curSurvey.unselectTagValue(modSurvey.getId());
                            }

                            surveys.set(this.surveys.indexOf(curSurvey), curSurvey);
                            isSurveyModified = true;
                        }
                    }
                }
			}

            // a new survey is only added if at least one of its replies is selected
            if (!surveyExists) {
                for (TagValue modTagVal : tag.getValues()) {
                    // Null replies are skipped. The loop stops at the first selected reply, and a
                    // survey with none selected is not stored, so the method returns false.
                    if (modTagVal == null || !modTagVal.isSelected()) continue;

                    isSurveyModified = true;
                    break;
                }

                if (isSurveyModified) {
                    surveys.add(Tag.clone(tag));
                }
			}
		}

		return isSurveyModified;
	}

	/**
	 * Checks if is <code>reply</code> of <code>tag</code> is checked.
	 *
	 * @return true if the matching reply of the lead's survey is selected
	 */
	public boolean isSurveyChecked(Tag tag, TagValue tagValue) {
        // Surveys and replies are matched with equals here, not by id as in addSurvey. The search
        // stops at the first equal survey even when the reply is not in it.
        for (Tag surveyModel : surveys) {
			if (tag.equals(surveyModel)) {
				for (TagValue replyModel : surveyModel.getValues()) {
					if (tagValue.equals(replyModel)) {
						return replyModel.isSelected();
					}
				}
				break;
			}
		}

		return false;
	}


	/**
	 * Returns comment for reply <code>tagValue</code> of <code>tag</code>.
	 *
	 * @return reply's comment.
	 */
	public String getSurveyComment(Tag tag, TagValue tagValue) {
        // Returns "" when the survey or the reply is not found.
        for (Tag surveyModel : surveys) {
			if (tag.equals(surveyModel)) {
				for (TagValue replyModel : surveyModel.getValues()) {
					if (tagValue.equals(replyModel)) {
						return replyModel.getComment();
					}
				}
				break;
			}
		}

		return "";
	}


	/**
	 * Removes all surveys from Lead
	 */
	public void removeAllSurveys() {
		surveys = new ArrayList<>();
	}

	/**
	 * Linear search by id that returns the first match, or null.
	 */
	private Tag getSurveyFromLeadById(long id) {
		if (getSurveys() != null) {
			for (Tag tag : getSurveys()) {
				if (tag.getId() == id) {
					return tag;
				}
			}
		}

		return null;
	}

    public String getBadgeField(String field) {
		Iterator<Field> iter = getBaseViewFields().iterator();
		String tempfield = null;

		while (iter.hasNext()) {
			Field tmpfield = iter.next();
			// Get data for the first field with the given column name
			if (tmpfield.getColumnName().equalsIgnoreCase(field)) {
				tempfield = getField(tmpfield.getColumnName());
				break;
			}
		}

		return tempfield==null?"":tempfield;
	}

	/**
	 * Returns attendee's first name.
	 *
	 * @return String attendee's first name
	 */
	public String getFirstName() {
		Iterator<Field> iter = getBaseViewFields().iterator();
		String tempfield = null;

		while (iter.hasNext()) {
			Field tmpfield = iter.next();
			// this is "first_name"
			if (tmpfield.isFirstNameField()) {
				tempfield = getField(tmpfield.getColumnName());
				break;
			}
		}

		return tempfield==null?"":tempfield;
	}

	/**
	 * Returns attendee's last name.
	 *
	 * @return String attendee's last name
	 */
	public String getLastName() {
		Iterator<Field> iter = getBaseViewFields().iterator();
		String tempfield = null;

		while (iter.hasNext()) {
			Field tmpfield = iter.next();
			// Get data for last name field
			if (tmpfield.isLastNameField()) {
				tempfield = getField(tmpfield.getColumnName());
				break;
			}
		}

		return tempfield==null?"":tempfield;
	}

	/**
	 * Returns a string of the base view fields concatenated together
	 * excluding empty fields. Returned fields are comma delimited; with
	 * <code>badgeLayout</code> only badge id and name fields are included.
	 * Falls back to <code>barcode</code> when no field has a value.
	 *
	 * @return String attendee's baseViewfields for display on listviews
	 *         ("first_name, last_name, company_name")
	 */
	public String getStringBaseViewFields(String barcode, boolean badgeLayout) {
		StringBuilder temp = new StringBuilder();

		for (Field field : getBaseViewFields()) {
			// A value that is blank after trimming is skipped; a value that is kept is appended
			// untrimmed.
			String fieldTrim = getField(field.getColumnName());

			// Check that base view fields do not have null values
			if (fieldTrim != null && !"".equals(fieldTrim.trim())) {
				if (badgeLayout) {
					if (field.isBadgeIdField() || field.isFirstNameField() || field.isLastNameField()) {
						temp.append(getField(field.getColumnName())).append(", ");
					}
				} else {
					temp.append(getField(field.getColumnName())).append(", ");
				}
			}
		}

		// Cuts at the last comma, which is the separator after the final value, so "Ann, Lee, "
		// becomes "Ann, Lee". When nothing was appended, the result falls back to barcode, or to
		// "" if barcode is null.
		return temp.length() > 0 ? temp.substring(0, temp.lastIndexOf(",")) : barcode==null?"":barcode;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

    public boolean isContainPattern(String pattern) {
        LoggerFactory.obtainLogger(TAG).d("isContainPattern# started pattern = " + pattern);
        // The match ignores case. The note is checked first, so text in the status record, such as
        // a room or session name, also counts as a match.
        if (note.toLowerCase().contains(pattern.toLowerCase())) {
            LoggerFactory.obtainLogger(TAG).d("isContainPattern# {note = " + note + '}');
            return true;
        }

        // Only the extended view fields are searched after the note; null values are skipped and
        // each value checked is logged at debug level.
        for (Field field : getExtendedViewFields()) {
            String value = getField(field.getColumnName());

            if (value != null) {
                value = value.toLowerCase();

                LoggerFactory.obtainLogger(TAG).d("isContainPattern# {field = " + field + ", value = " + value + '}');

                if (value.contains(pattern.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
	}

    /**
     * Stays -1 until set.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Leaves out the tote bags and the scan time.
        return "Lead{" +
                "scanCode='" + getScanCode() +  '\'' +
                "; id='" + getId() +  '\'' +
                "; modified='" + modified + '\'' +
                "; syncDate='" + syncDate + '\'' +
                "; lastModified=" + lastModified +
                "; fields=" + getFields() +
                "; notes=" + getNote() +
                "; qualifiers=" + qualifiers +
                "; surveys=" + surveys +
                "; documents=" + documents +
                '}';
    }


    /**
     * Orders leads by ascending scan time. It compares the values directly rather than subtracting
     * two longs and casting, which could overflow the int result. Leads still at -1 sort before
     * scanned ones.
     */
    public static class ScanTimeComparator implements Comparator<Lead> {
        @Override
        public int compare(final Lead attendee1, final Lead attendee2) {
            if (attendee1.getScanTimeStamp() == attendee2.getScanTimeStamp()) {
                return 0;
            } else if (attendee1.getScanTimeStamp() < attendee2.getScanTimeStamp()) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
