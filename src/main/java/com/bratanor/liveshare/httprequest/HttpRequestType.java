/*
 * Chooses which HttpRequest method DownloadStrategy.download calls: post or get.
 */
package com.bratanor.liveshare.httprequest;

public enum HttpRequestType {
	Post, Get;
}
