package com.melverel.xekele.ui.widget;

/**
 * A page whose content is reloaded from the database.
 */
public interface IViewPage
{
    public String getPageTitle();       // El título de la página actual
    public void showPage();             // Forzar mostrar la información recargada desde el DataBase
}
