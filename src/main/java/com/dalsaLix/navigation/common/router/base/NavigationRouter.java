package com.dalsaLix.navigation.common.router.base;

import com.dalsaLix.navigation.common.configuration.NavigationConfiguration;

import java.util.List;

/**
 * Runs the tab pages of a screen: creates their fragments inside the hosting screen, keeps them
 * in its stack and destroys them on {@link #clean()}.
 */
public interface NavigationRouter<T> {

    void init(NavigationConfiguration configuration);

    List<T> getScreenStack();

    void clean();
}
