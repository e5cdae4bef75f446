package io.toro.common.data;

/**
 * Stand-in for the paging library the client was written against, which no registry serves:
 * which page of a list is asked for, pages counted from 0.
 */
public final class Pageable {

	private final int pageNumber;

	private final int pageSize;

	private Pageable(int pageNumber, int pageSize) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	public static Pageable create(int pageNumber, int pageSize) {
		return new Pageable(pageNumber, pageSize);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * How many items stand before this page.
	 */
	public long getOffset() {
		return (long) pageNumber * pageSize;
	}
}
