package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * The Class LinkInfo.
 */
public class LinkInfo implements Serializable
  {

    /** The max width capable. */
    private Long maxWidthCapable;

    /** The negotiated link width. */
    private Long negotiatedLinkWidth;

    /** The max link speed. */
    private Long maxLinkSpeed;

    /** The current link speed. */
    private Long currentLinkSpeed;

    /** The link speed desc arr. */
    final private static String[] linkSpeedDescArr =
      { "2.5 GT/s", "5.0 GT/s", "8.0 GT/s", "16.0 GT/s", "32.0 GT/s" };
    /**
     * Widths accepted as valid; any other value, null included, is shown as "Reserved".
     */
    final private static Long[] linkWidths =
      { 1L, 2L, 4L, 8L, 12L, 16L,
       32L };

    /**
     * Instantiates a new link info.
     * 
     * @param maxWidthCapable the max width capable
     * @param negotiatedLinkWidth the negotiated link width
     * @param maxLinkSpeed the max link speed
     * @param currentLinkSpeed the current link speed
     */
    public LinkInfo(Long maxWidthCapable, Long negotiatedLinkWidth, Long maxLinkSpeed,
        Long currentLinkSpeed)
      {
        this.maxWidthCapable = maxWidthCapable;
        this.negotiatedLinkWidth = negotiatedLinkWidth;
        this.maxLinkSpeed = maxLinkSpeed;
        this.currentLinkSpeed = currentLinkSpeed;
      }

    /**
     * Gets the max width capable.
     * 
     * @return the maxWidthCapable
     */
    public String getMaxWidthCapable()
      {
        boolean validWidth = false;
        // Compares by value with equals, so any boxed instance of a listed width matches and a
        // null width does not.
        for (Long l : linkWidths)
          if (l.equals(maxWidthCapable))
            {
              validWidth = true;
              break;
            }
        if (validWidth)
          return "x" + maxWidthCapable.intValue();
        else
          return "Reserved";
      }

    /**
     * Gets the negotiated link width.
     * 
     * @return the negotiatedLinkWidth
     */
    public String getNegotiatedLinkWidth()
      {
        boolean validWidth = false;
        for (Long l : linkWidths)
          if (l.equals(negotiatedLinkWidth))
            {
              validWidth = true;
              break;
            }
        if (validWidth)
          return "x" + negotiatedLinkWidth.intValue();
        else
          return "Reserved";
      }

    /**
     * Gets the max link speed.
     * 
     * @return the maxLinkSpeed
     */
    public String getMaxLinkSpeed()
      {

        // Speed codes start at 1, so code 3 maps to index 2, "8.0 GT/s"; a null speed throws when
        // unboxed.
        if (maxLinkSpeed > 0 && maxLinkSpeed <= linkSpeedDescArr.length)
          return linkSpeedDescArr[maxLinkSpeed.intValue() - 1];
        else
          return "Reserved";
      }

    /**
     * Gets the current link speed.
     * 
     * @return the currentLinkSpeed
     */
    public String getCurrentLinkSpeed()
      {

        if (currentLinkSpeed > 0 && currentLinkSpeed <= linkSpeedDescArr.length)
          return linkSpeedDescArr[currentLinkSpeed.intValue() - 1];
        else
          return "Reserved";
      }

    /**
     * Cell view.
     * 
     * @return the string
     */
    public String cellView()
      {
        StringBuilder html = new StringBuilder();
        // Shows the negotiated value first and the capability in parentheses, for example "x4
        // (x16)".
        html.append("Link Width: ").append(this.getNegotiatedLinkWidth()).append(" (")
            .append(this.getMaxWidthCapable()).append(")<br/>");
        html.append("Link Speed: ").append(this.getCurrentLinkSpeed()).append(" (")
            .append(this.getMaxLinkSpeed()).append(")<br/>");

        return html.toString();
      }

    /**
     * Hover view.
     * 
     * @return the string
     */
    public String hoverView()
      {
        StringBuilder html = new StringBuilder();

        html.append("Negotiated Link Width: ").append(this.getNegotiatedLinkWidth()).append("<br/>");
        html.append("Max Link Width Capable: ").append(this.getMaxWidthCapable()).append("<br/>");
        html.append("Current Link Speed: ").append(this.getCurrentLinkSpeed()).append("<br/>");
        html.append("Max Link Speed: ").append(this.getMaxLinkSpeed()).append("<br/>");

        return html.toString();
      }
  }
