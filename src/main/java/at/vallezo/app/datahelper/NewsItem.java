package at.vallezo.app.datahelper;

/**
 * One article of the magazine, as stored in the news table.
 */
public class NewsItem
{
	public int newsID;
	public String pictureUrl, headline, subHeadline1, subHeadline2, text;

	public NewsItem()
	{
		newsID = 0;
		pictureUrl = "";
		headline = "";
		subHeadline1 = "";
		subHeadline2 = "";
		text = "";
	}
}
